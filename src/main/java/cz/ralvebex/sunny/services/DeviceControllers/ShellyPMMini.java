/*
 * Reads a single-channel power meter through the PM1.GetStatus RPC endpoint. refreshData fills
 * statusJSON, and the getters only read that cached tree, so each value reflects the last refresh.
 * A missing or null tree, or an absent key, raises a WARNING event and returns 0 or false. Energy
 * totals come from aenergy.total divided by 1000, and today's figure is that total minus the total
 * stored for the previous day.
 */
package cz.ralvebex.sunny.services.DeviceControllers;

import com.fasterxml.jackson.databind.JsonNode;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.services.EventEntryManagerService;

public class ShellyPMMini extends ShellyController implements DeviceController {
    /**
     * This field is null until refreshData succeeds, and a failed fetch stores null again.
     */
    private JsonNode statusJSON;

    public ShellyPMMini(Device device, EventEntryManagerService eventEntryManagerService, ShellyRestService shellyRestService) {
        // An RPC device, so credentials select the Digest-auth template.
        super(device, eventEntryManagerService, ShellyGen.gen2, shellyRestService);

        super.setTurnOnUrl("/");

        super.setTurnOffUrl("/");

        super.setStatusUrl("/rpc/PM1.GetStatus?id=0");
    }

    @Override
    public float getCurrentConsumption() {
        try {
            // Instantaneous power is read from "apower"; its JSON text is parsed as a float.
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
            // The raw total is divided by 1000, so 4200 returns 4.2.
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

            // A total at or below the previous day's stored total returns 0, so the result is
            // never negative; 4.2 now against 3.9 stored gives roughly 0.3.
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
            // A non-boolean "output" value makes asBoolean return false rather than throw.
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
}
