package cz.ralvebex.sunny.services.DeviceControllers;

import com.fasterxml.jackson.databind.JsonNode;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.services.EventEntryManagerService;

/**
 * Gen1 energy meter. The relay meter number selects the emeter and relay index, and -1 means all
 * phases.
 */
public class Shelly3EMController extends ShellyController implements DeviceController {

    private JsonNode statusJSON;

    public Shelly3EMController(Device device, EventEntryManagerService eventEntryManagerService, ShellyRestService shellyRestService) {
        super(device, eventEntryManagerService, ShellyGen.gen1, shellyRestService);
        String turnOnUrl = "/relay/0/?turn=on";
        super.setTurnOnUrl(turnOnUrl);

        String turnOffUrl = "/relay/0/?turn=off";
        super.setTurnOffUrl(turnOffUrl);

        String statusUrl = "/status";
        super.setStatusUrl(statusUrl);
    };

    @Override
    public void refreshData() {
        statusJSON = getCurrentData();
    }

    @Override
    public float getCurrentConsumption() {
        try {
            if (getDevice().getRelayMeterNumber() == -1){ //if the relay meter number is not set, get the total power of all 3 meters
                // With -1, total_power gives the combined power of all three meters.
                return Float.parseFloat(statusJSON.get("total_power").toString());
            }else {
                return Float.parseFloat(statusJSON.get("emeters").get(getDevice().getRelayMeterNumber()).get("power").toString());
            }
        } catch (Exception e) {
            getEventEntryManagerService().raiseEvent("DEVICE INFO: " + getDevice().getDeviceName() + " -Could not parse consumption.", EventEntry.EventType.WARNING, 60);
            return 0;
        }
    }

    @Override
    public float getTotalConsumption() {
        try {
            // Has no -1 branch. An index of -1 finds no emeter, so this ends in the catch and
            // returns 0. The value is divided by 1000, so 12000 gives 12.
            return Float.parseFloat(statusJSON.get("emeters").get(getDevice().getRelayMeterNumber()).get("total").toString())/1000;
        } catch (Exception e) {
            getEventEntryManagerService().raiseEvent("DEVICE INFO: " + getDevice().getDeviceName() + " - Could not parse total consumption.", EventEntry.EventType.WARNING, 60);
            return 0;
        }
    }

    @Override
    public float getTodayConsumption() {
        try {
            // Same per-meter total as getTotalConsumption, less the stored last-day total and
            // clamped at 0.
            float consumption = Float.parseFloat(statusJSON.get("emeters").get(getDevice().getRelayMeterNumber()).get("total").toString())/1000;
            if (consumption <= getDevice().getDeviceStatus().getLastDayTotalConsumption()){
                return 0;
            }else{
                consumption = consumption - getDevice().getDeviceStatus().getLastDayTotalConsumption();
                if (consumption < 0){
                    return 0;
                }else
                    return consumption;
            }
        } catch (Exception e) {
            getEventEntryManagerService().raiseEvent("DEVICE INFO: " + getDevice().getDeviceName() + " - Could not parse total consumption.", EventEntry.EventType.WARNING, 60);
            return 0;
        }
    }

    @Override
    public boolean getActualStatus() {
        try{
            // The relay meter number also indexes relays, so with -1 this always reports off.
            return statusJSON.get("relays").get(getDevice().getRelayMeterNumber()).get("ison").asBoolean();
        }catch (Exception e){
            getEventEntryManagerService().raiseEvent("DEVICE INFO: " + getDevice().getDeviceName() + " - Could not parse actual status.", EventEntry.EventType.WARNING, 60);
            return false;
        }
    }

    @Override
    public float getTemperature() {
        return 0;
    }
}
