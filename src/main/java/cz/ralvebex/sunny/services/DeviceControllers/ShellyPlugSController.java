/*
 * Controls a gen1 plug, which means Basic auth when credentials are present, through its relay and
 * /status HTTP paths. refreshData caches the /status tree, and the getters read the first entry of
 * its "meters" and "relays" arrays. Energy totals are scaled by WH_KWH_CONSTANT rather than
 * divided by 1000. Parse failures return 0 or false with a WARNING event, except for temperature,
 * which raises an ERROR that includes the exception message.
 */
package cz.ralvebex.sunny.services.DeviceControllers;

import com.fasterxml.jackson.databind.JsonNode;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.services.EventEntryManagerService;

public class ShellyPlugSController extends ShellyController implements DeviceController {

    /**
     * This field stays null until a refresh succeeds, and each refresh overwrites it.
     */
    private JsonNode statusJSON;

    public ShellyPlugSController(Device device, EventEntryManagerService eventEntryManagerService, ShellyRestService shellyRestService) {

        super(device, eventEntryManagerService, ShellyGen.gen1, shellyRestService);

        super.setTurnOnUrl("/relay/0/?turn=on");

        super.setTurnOffUrl("/relay/0/?turn=off");

        super.setStatusUrl("/status");
    }

    @Override
    public void refreshData() {
        statusJSON = getCurrentData();
    }

    @Override
    public float getCurrentConsumption() {
        try {
            // If "meters" is empty or missing, get(0) or get("meters") returns null and the
            // resulting exception is caught.
            return Float.parseFloat(statusJSON.get("meters").get(0).get("power").toString());
        } catch (Exception e) {
            getEventEntryManagerService().raiseEvent("DEVICE INFO: "
                + getDevice().getDeviceName()
                + " -Could not parse consumption.", EventEntry.EventType.WARNING, 60);
            return 0.0f;
        }
    }

    @Override
    public float getTotalConsumption() {
        try {
            // The raw total is multiplied by WH_KWH_CONSTANT, so 100000 gives 1.7.
            return Float.parseFloat(statusJSON.get("meters").get(0).get("total").toString()) * WH_KWH_CONSTANT;
        } catch (Exception e) {
            getEventEntryManagerService().raiseEvent("DEVICE INFO: "
                + getDevice().getDeviceName()
                + " - Could not parse total consumption.", EventEntry.EventType.WARNING, 60);
            return 0.0f;
        }
    }

    @Override
    public float getTodayConsumption() {
        try {
            // The same scaling is applied here as in getTotalConsumption, so this value is
            // comparable with the stored last-day total.
            float consumption = Float.parseFloat(statusJSON.get("meters").get(0).get("total").toString()) * WH_KWH_CONSTANT;

            // A total at or below the stored value, for example after a counter reset, returns 0
            // instead of a negative amount.
            if (consumption <= getDevice().getDeviceStatus().getLastDayTotalConsumption()) {
                return 0f;
            }

            consumption = consumption
                - getDevice().getDeviceStatus().getLastDayTotalConsumption();

            if (consumption < 0) {
                return 0f;
            }

            return consumption;
        } catch (Exception e) {
            getEventEntryManagerService().raiseEvent("DEVICE INFO: "
                    + getDevice().getDeviceName()
                    + " - Could not parse total consumption.", EventEntry.EventType.WARNING, 60);
            return 0.0f;
        }
    }

    @Override
    public boolean getActualStatus() {

        try {
            // The relay state comes from relays[0].ison, and a non-boolean value reads as false.
            return statusJSON.get("relays").get(0).get("ison").asBoolean();
        } catch (Exception e) {
            getEventEntryManagerService().raiseEvent("DEVICE INFO: "
                    + getDevice().getDeviceName()
                    + " - Could not parse actual status.", EventEntry.EventType.WARNING, 60);
            return false;
        }
    }

    @Override
    public float getTemperature() {
        try {
            // The temperature here is a top-level number, not the nested tC field that the RPC
            // devices use.
            return Float.parseFloat(statusJSON.get("temperature").toString());
        } catch (Exception e) {
            // Unlike the other getters, this failure is logged as an ERROR and carries the
            // exception message.
            getEventEntryManagerService().raiseEvent("Device: "
                + getDevice().getDeviceName()
                + ": Could not parse temperature - "
                + e.getMessage(), EventEntry.EventType.ERROR, 60);
            return 0.0f;
        }
    }
}
