/*
 * Controls a Gen1 relay through the base ShellyController, giving it turn-on, turn-off and status
 * paths for relay 0. refreshData stores the status JSON from getCurrentData, and getActualStatus
 * reads relays[0].ison from that stored copy, so the status is only as current as the last
 * refresh. Consumption and temperature are always 0.
 */
package cz.ralvebex.sunny.services.DeviceControllers;

import com.fasterxml.jackson.databind.JsonNode;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.services.EventEntryManagerService;

public class Shelly1Controller extends ShellyController implements DeviceController {

    private JsonNode statusJSON;

    public Shelly1Controller(Device device, EventEntryManagerService eventEntryManagerService, ShellyRestService shellyRestService) {
        super(device, eventEntryManagerService, ShellyGen.gen1, shellyRestService);
        super.setTurnOnUrl("/relay/0/?turn=on");

        super.setTurnOffUrl("/relay/0/?turn=off");

        super.setStatusUrl("/status");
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
        try{
            // Before the first refreshData call statusJSON is null, so this throws and ends in the
            // catch, which raises a warning event and returns false.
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

    @Override
    public void refreshData() {
        statusJSON = getCurrentData();
    }
}
