/*
 * Reads one temperature sensor over Gen2 RPC. The status path ends with the device's relay meter
 * number as the sensor id, and no turn-on or turn-off paths are set here. refreshData stores the
 * Temperature.GetStatus JSON, and getTemperature parses its tC field, raising a warning and
 * returning 0 on failure. All other readings are constants.
 */
package cz.ralvebex.sunny.services.DeviceControllers;

import com.fasterxml.jackson.databind.JsonNode;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.services.EventEntryManagerService;

public class ShellyAddonDS18B20Controller extends ShellyController implements DeviceController {

    private JsonNode statusJSON;

    public ShellyAddonDS18B20Controller(Device device, EventEntryManagerService eventEntryManagerService, ShellyRestService shellyRestService) {
        super(device, eventEntryManagerService, ShellyGen.gen2, shellyRestService);
        String statusUrl = "/rpc/Temperature.GetStatus?id=";
        // Example: a relay meter number of 100 gives "/rpc/Temperature.GetStatus?id=100".
        super.setStatusUrl(statusUrl + device.getRelayMeterNumber());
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
        return false;
    }

    @Override
    public float getTemperature() {
        try{
            // Before the first refreshData call statusJSON is null, so this ends in the catch and
            // returns 0.
            return Float.parseFloat(statusJSON.get("tC").toString());
        }catch(Exception e){
            getEventEntryManagerService().raiseEvent("DEVICE INFO: " + getDevice().getDeviceName() + " - Could not parse temperature.", EventEntry.EventType.WARNING, 60);
            return 0;
        }
    }

    @Override
    public void refreshData() {
        statusJSON = getCurrentData();
    }
}
