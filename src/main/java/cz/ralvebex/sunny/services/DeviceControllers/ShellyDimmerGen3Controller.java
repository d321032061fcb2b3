/*
 * Controls a gen3 dimmer through its Light RPC endpoints. refreshData caches the Light.GetStatus
 * tree in statusJSON. The reading getters use only that cache, so they reflect the last refresh;
 * before the first refresh, or after a failed one, they raise a WARNING and return 0 or false.
 * getLevel differs because it refreshes the cache itself, and that also updates what the other
 * getters see. Turning on sets brightness 100, turning off sets it to 0, and setLevel sends any
 * whole-number brightness.
 */
package cz.ralvebex.sunny.services.DeviceControllers;

import com.fasterxml.jackson.databind.JsonNode;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.services.EventEntryManagerService;

public class ShellyDimmerGen3Controller extends ShellyController implements DeviceController, DimmerController {

    /**
     * setLevel appends the brightness to the end of this URL.
     */
    private String setBrightnessUrl = "/rpc/Light.Set?id=0&on=true&brightness=";
    /**
     * This field is null until refreshData succeeds, and a failed refresh sets it back to null.
     */
    private JsonNode statusJSON;

    public ShellyDimmerGen3Controller(Device device, EventEntryManagerService eventEntryManagerService, ShellyRestService shellyRestService) {
        super(device, eventEntryManagerService, ShellyGen.gen3, shellyRestService);

        super.setTurnOnUrl("/rpc/Light.Set?id=0&on=true&brightness=100");

        super.setTurnOffUrl("/rpc/Light.Set?id=0&on=false&brightness=0");

        super.setStatusUrl("/rpc/Light.GetStatus?id=0");
    }

    @Override
    public float getCurrentConsumption() {
        try {
            // toString on a numeric node gives its text, for example 12.5 becomes "12.5"; a
            // missing "apower" key gives null and a caught NullPointerException.
            return Float.parseFloat(statusJSON.get("apower").toString());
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
            // aenergy.total is divided by 1000, so a reading of 2500 returns 2.5.
            return Float.parseFloat(statusJSON.get("aenergy").get("total").toString()) / 1000;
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
            float consumption = (Float.parseFloat(statusJSON.get("aenergy").get("total").toString()) / 1000);

            // The result is measured against the total stored at the end of the previous day, so
            // 2.5 now and 2.0 stored gives 0.5; a total at or below the stored value, such as
            // after a counter reset, gives 0.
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
            // A missing "output" key throws and is caught; a present value that is not a boolean
            // makes asBoolean return false.
            return statusJSON.get("output").asBoolean();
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
            // The temperature is nested as temperature.tC in this response.
            return Float.parseFloat(statusJSON.get("temperature").get("tC").toString());
        } catch (Exception e) {
            getEventEntryManagerService().raiseEvent("DEVICE INFO: "
                + getDevice().getDeviceName()
                + " - Could not parse temperature.", EventEntry.EventType.WARNING, 60);
            return 0;
        }
    }

    @Override
    public void refreshData() {
        statusJSON = getCurrentData();
    }

    @Override
    public boolean setLevel(float level) {
        try {
            // The cast truncates toward zero, so a level of 45.9 sends brightness=45.
            String url = "http://" + super.getDevice().getDeviceIP() + setBrightnessUrl + (int) level;
            super.getRestTemplate().getForObject(url, String.class);
            return true;
        } catch (Exception e) {
            super.getEventEntryManagerService().raiseEvent("Device: " + super.getDevice().getDeviceName() + ": Error when turning OFF - " + e.getMessage(), EventEntry.EventType.ERROR, 60);
            return false;
        }
    }

    @Override
    public float getLevel() {
        try {
            // This refreshes first so the brightness is current; as a side effect, statusJSON is
            // replaced for the other getters too.
            refreshData();
            return Float.parseFloat(statusJSON.get("brightness").toString());
        } catch (Exception e) {
            getEventEntryManagerService().raiseEvent("DEVICE INFO: "
                + getDevice().getDeviceName()
                + " - Could not parse brightness.", EventEntry.EventType.WARNING, 60);
            return 0.0f;
        }
    }
}
