package cz.ralvebex.sunny.services.DeviceControllers;

import com.fasterxml.jackson.databind.JsonNode;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.services.EventEntryManagerService;

/**
 * Gen1 energy meter. The relay meter number selects the emeter index, and -1 means all phases. The
 * one relay switched and read is relay 0.
 */
public class Shelly3EMController extends ShellyController implements DeviceController {

    private JsonNode statusJSON;

    public Shelly3EMController(Device device, EventEntryManagerService eventEntryManagerService, ShellyRestService shellyRestService) {
        super(device, eventEntryManagerService, ShellyGen.gen1, shellyRestService);
        super.setTurnOnUrl("/relay/0/?turn=on");

        super.setTurnOffUrl("/relay/0/?turn=off");

        super.setStatusUrl("/status");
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
            // The value is divided by 1000, so 12000 gives 12.
            if (getDevice().getRelayMeterNumber() == -1){ // with -1, the sum of all 3 meters
                float total = 0;
                for (JsonNode emeter : statusJSON.get("emeters")) {
                    total += Float.parseFloat(emeter.get("total").toString())/1000;
                }
                return total;
            }
            return Float.parseFloat(statusJSON.get("emeters").get(getDevice().getRelayMeterNumber()).get("total").toString())/1000;
        } catch (Exception e) {
            getEventEntryManagerService().raiseEvent("DEVICE INFO: " + getDevice().getDeviceName() + " - Could not parse total consumption.", EventEntry.EventType.WARNING, 60);
            return 0;
        }
    }

    @Override
    public float getTodayConsumption() {
        try {
            // Same total as getTotalConsumption, less the stored last-day total and clamped at 0.
            float consumption = 0;
            if (getDevice().getRelayMeterNumber() == -1){ // with -1, the sum of all 3 meters
                for (JsonNode emeter : statusJSON.get("emeters")) {
                    consumption += Float.parseFloat(emeter.get("total").toString())/1000;
                }
            }else {
                consumption = Float.parseFloat(statusJSON.get("emeters").get(getDevice().getRelayMeterNumber()).get("total").toString())/1000;
            }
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
            // Relay 0, the one the turn-on and turn-off URLs switch, whatever the meter number.
            return statusJSON.get("relays").get(0).get("ison").asBoolean();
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
