/*
 * Controls one relay of a Shelly Gen2 multi-channel switch. The relay is chosen by the device's
 * relay/meter number, which the constructor builds into the on, off and status RPC paths.
 * refreshData caches the parent's getCurrentData result. The status and temperature getters read
 * from that cache, raising a WARNING event and returning false or 0 when a field is missing or
 * cannot be parsed.
 */
package cz.ralvebex.sunny.services.DeviceControllers;

import com.fasterxml.jackson.databind.JsonNode;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.services.EventEntryManagerService;

public class ShellyPro3Controller extends ShellyController implements DeviceController {

    private JsonNode statusJSON;

    public ShellyPro3Controller(Device device, EventEntryManagerService eventEntryManagerService,
                         ShellyRestService shellyRestService) {

        super(device, eventEntryManagerService, ShellyGen.gen2, shellyRestService);
        // getDevice is read from the parent after the super call, so relay number 2 gives, for
        // example, Switch.Set?id=2&on=true.
        super.setTurnOnUrl("/rpc/Switch.Set?id=" + this.getDevice().getRelayMeterNumber() + "&on=true");
        super.setTurnOffUrl("/rpc/Switch.Set?id=" + this.getDevice().getRelayMeterNumber() + "&on=false");
        super.setStatusUrl("/rpc/Switch.GetStatus?id=" + this.getDevice().getRelayMeterNumber());

    }

    @Override
    public float getCurrentConsumption() {
        return 0;
    }

    @Override
    public float getTotalConsumption() {
        return 0;
    }

    @Override
    public float getTodayConsumption() {
        return 0;
    }

    @Override
    public boolean getActualStatus() {
        try {
            return this.statusJSON.get("output").asBoolean();
        } catch (Exception e) {
            this.getEventEntryManagerService().raiseEvent("DEVICE INFO: " + this.getDevice().getDeviceName() + " - Could not parse actual status.", EventEntry.EventType.WARNING, 60);
            return false;
        }
    }

    @Override
    public float getTemperature() {
        try {
            // The reading sits under temperature.tC. A missing object at either level throws and
            // lands in the catch.
            return Float.parseFloat(this.statusJSON.get("temperature").get("tC").toString());
        } catch (Exception e) {
            this.getEventEntryManagerService().raiseEvent("DEVICE INFO: " + this.getDevice().getDeviceName() + " - Could not parse actual temperature.", EventEntry.EventType.WARNING, 60);
            return 0;
        }
    }

    @Override
    public void refreshData() {
        this.statusJSON = this.getCurrentData();
    }
}
