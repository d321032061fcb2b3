/*
 * Drives one channel of a Shelly Gen2 four-channel power-metering switch. The channel is selected
 * by the device's relay/meter number, which the constructor writes into the on, off and status RPC
 * paths. refreshData caches the parent's getCurrentData result, and every getter parses one field
 * of that snapshot: active power, the energy counter scaled by 1000, today's share of that
 * counter, output state and temperature. Failures, including a read before the first refresh,
 * raise a WARNING event for the device and return 0 or false instead of throwing.
 */
package cz.ralvebex.sunny.services.DeviceControllers;

import com.fasterxml.jackson.databind.JsonNode;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.services.EventEntryManagerService;

public class ShellyPro4PMController extends ShellyController implements DeviceController {

    /**
     * Null until refreshData is first called.
     */
    private JsonNode statusJSON;

    public ShellyPro4PMController(Device device, EventEntryManagerService eventEntryManagerService,
                           ShellyRestService shellyRestService) {

        super(device, eventEntryManagerService, ShellyGen.gen2, shellyRestService);
        // Relay number 3 produces, for example, Switch.Set?id=3&on=true and Switch.GetStatus?id=3.
        super.setTurnOnUrl("/rpc/Switch.Set?id=" + this.getDevice().getRelayMeterNumber() + "&on=true");
        super.setTurnOffUrl("/rpc/Switch.Set?id=" + this.getDevice().getRelayMeterNumber() + "&on=false");
        super.setStatusUrl("/rpc/Switch.GetStatus?id=" + this.getDevice().getRelayMeterNumber());

    }

    @Override
    public float getCurrentConsumption() {
        try {
            return Float.parseFloat(this.statusJSON.get("apower").toString());
        } catch (Exception e) {
            this.getEventEntryManagerService().raiseEvent("DEVICE INFO: " + this.getDevice().getDeviceName() + " -Could not parse consumption.", EventEntry.EventType.WARNING, 60);
            return 0;
        }
    }

    @Override
    public float getTotalConsumption() {
        try {
            // Scales the counter down by 1000, so a raw total of 5000.0 becomes 5.0.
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
            // Subtracts the total stored for the previous day. A raw counter of 12345 gives
            // 12.345; less 10.0 stored, that leaves 2.345. A counter at or below the stored value,
            // as after a device reset, yields 0 instead of a negative figure.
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
            this.getEventEntryManagerService().raiseEvent("DEVICE INFO: " + this.getDevice().getDeviceName() + " - Could not parse actual temperature.", EventEntry.EventType.WARNING, 60);
            return 0;
        }
    }

    @Override
    public void refreshData() {
        this.statusJSON = this.getCurrentData();
    }
}
