/*
 * Talks to a Shelly Gen2 single-switch plug through the RPC endpoints for switch 0 and turns its
 * cached JSON status into the values the device controller interface asks for. The constructor
 * hands the parent the on, off and status paths. refreshData stores the parent's getCurrentData
 * result, and each getter then parses one field from that snapshot. No getter throws: any lookup
 * or parse failure raises a WARNING event for the device and yields 0 or false.
 */
package cz.ralvebex.sunny.services.DeviceControllers;

import com.fasterxml.jackson.databind.JsonNode;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.services.EventEntryManagerService;

public class ShellyPlusPlugSController extends ShellyController implements DeviceController {

    /**
     * Last status snapshot. It stays null until refreshData runs, so a getter called earlier falls
     * into its catch branch.
     */
    private JsonNode statusJSON;

    public ShellyPlusPlugSController(Device device, EventEntryManagerService eventEntryManagerService,
                              ShellyRestService shellyRestService) {

        super(device, eventEntryManagerService, ShellyGen.gen2, shellyRestService);
        super.setTurnOnUrl("/rpc/Switch.Set?id=0&on=true");
        super.setTurnOffUrl("/rpc/Switch.Set?id=0&on=false");
        super.setStatusUrl("/rpc/Switch.GetStatus?id=0");
    }

    @Override
    public float getCurrentConsumption() {
        try {
            // toString of a numeric node gives its plain digits. A missing field makes get return
            // null, and the NullPointerException that follows is caught below.
            return Float.parseFloat(this.statusJSON.get("apower").toString());
        } catch (Exception e) {
            this.getEventEntryManagerService().raiseEvent("DEVICE INFO: " + this.getDevice().getDeviceName() + " -Could not parse consumption.", EventEntry.EventType.WARNING, 60);
            return 0;
        }
    }

    @Override
    public float getTotalConsumption() {
        try {
            return Float.parseFloat(this.statusJSON.get("aenergy").get("total").toString()) / 1000;
        } catch (Exception e) {
            this.getEventEntryManagerService().raiseEvent("DEVICE INFO: " + this.getDevice().getDeviceName() + " - Could not parse total consumption.", EventEntry.EventType.WARNING, 60);
            return 0;
        }
    }

    @Override
    public float getTodayConsumption() {
        try {
            float consumption = Float.parseFloat(this.statusJSON.get("aenergy").get("total").toString()) / 1000;
            // Compares against the total stored for the previous day. For example, a raw counter
            // of 12345 gives 12.345; minus a stored 10.0 that leaves 2.345. A counter at or below
            // the stored value, as after a reset, yields 0.
            if (consumption <= this.getDevice().getDeviceStatus().getLastDayTotalConsumption()) {
                return 0;
            }
            consumption = consumption - this.getDevice().getDeviceStatus().getLastDayTotalConsumption();
            return (consumption < 0 ? 0 : consumption);
        } catch (Exception e) {
            this.getEventEntryManagerService().raiseEvent("DEVICE INFO: " + this.getDevice().getDeviceName() + " - Could not parse total consumption.", EventEntry.EventType.WARNING, 60);
            return 0;
        }
    }


    @Override
    public boolean getActualStatus() {
        try {
            // A missing field throws here. asBoolean itself does not throw; it falls back to false
            // for values it cannot read as boolean.
            return this.statusJSON.get("output").asBoolean();
        } catch (Exception e) {
            this.getEventEntryManagerService().raiseEvent("DEVICE INFO: " + this.getDevice().getDeviceName() + " - Could not parse actual status.", EventEntry.EventType.WARNING, 60);
            return false;
        }
    }

    @Override
    public float getTemperature() {
        try {
            return Float.parseFloat(this.statusJSON.get("temperature").get("tC").toString());
        } catch (Exception e) {
            this.getEventEntryManagerService().raiseEvent("DEVICE INFO: " + this.getDevice().getDeviceName() + " - Could not parse temperature.", EventEntry.EventType.WARNING, 60);
            return 0;
        }
    }

    @Override
    public void refreshData() {
        this.statusJSON = this.getCurrentData();
    }

}
