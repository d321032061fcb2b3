/*
 * Controls a Gen1 relay with a power meter. The constructor hands relay 0 turn-on, turn-off and
 * status paths to ShellyController and keeps its own references to the device and the event
 * service. refreshData caches the status JSON, and the getters parse power, total energy, relay
 * state and temperature from that cache. On any parse failure they raise an event and return 0 or
 * false. ProcessResponse checks the JSON reply to a switch command against the expected on/off
 * state.
 */
package cz.ralvebex.sunny.services.DeviceControllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.services.EventEntryManagerService;

public class Shelly1PMController extends ShellyController implements DeviceController {

    private JsonNode statusJSON;

    private final Device device;

    private final String turnOnUrl = "/relay/0/?turn=on";

    private final String turnOffUrl = "/relay/0/?turn=off";

    private final String statusUrl = "/status";

    private final EventEntryManagerService eventEntryManagerService;

    public Shelly1PMController(Device device, EventEntryManagerService eventEntryManagerService, ShellyRestService shellyRestService) {
        super(device, eventEntryManagerService, ShellyGen.gen1, shellyRestService);
        super.setTurnOnUrl(turnOnUrl);
        super.setTurnOffUrl(turnOffUrl);
        super.setStatusUrl(statusUrl);
        this.device = device;
        this.eventEntryManagerService = eventEntryManagerService;
    }

    @Override
    public float getCurrentConsumption() {
        try {
            // The node's text is parsed as a float. A missing meters, index 0 or power node makes
            // get return null, and the NullPointerException is caught below.
            return Float.parseFloat(statusJSON.get("meters").get(0).get("power").toString());
        } catch (Exception e) {
            eventEntryManagerService.raiseEvent("DEVICE INFO: " + device.getDeviceName() + " -Could not parse consumption.", EventEntry.EventType.WARNING, 60);
            return 0;
        }
    }

    @Override
    public float getTotalConsumption() {
        try {
            // The meter total is scaled by the inherited WH_KWH_CONSTANT, the same scaling
            // getTodayConsumption uses.
            return Float.parseFloat(statusJSON.get("meters").get(0).get("total").toString()) * WH_KWH_CONSTANT;
        } catch (Exception e) {
            eventEntryManagerService.raiseEvent("DEVICE INFO: " + device.getDeviceName() + " - Could not parse total consumption.", EventEntry.EventType.WARNING, 60);
            return 0;
        }
    }

    @Override
    public float getTodayConsumption() {
        try {
            // Example, with WH_KWH_CONSTANT taken as 1: a total of 12.5 and a last-day total of 10
            // gives 2.5, and a total of 10 or less gives 0.
            float consumption = Float.parseFloat(statusJSON.get("meters").get(0).get("total").toString()) * WH_KWH_CONSTANT;
            if (consumption <= getDevice().getDeviceStatus().getLastDayTotalConsumption()){
                return 0;
            }else{
                consumption = consumption - device.getDeviceStatus().getLastDayTotalConsumption();
                if (consumption < 0){
                    return 0;
                }else
                    return consumption;
            }
        } catch (Exception e) {
            eventEntryManagerService.raiseEvent("DEVICE INFO: " + device.getDeviceName() + " - Could not parse total consumption.", EventEntry.EventType.WARNING, 60);
            return 0;
        }
    }

    @Override
    public boolean getActualStatus() {
        try{
            return statusJSON.get("relays").get(0).get("ison").asBoolean();
        }catch (Exception e){
            eventEntryManagerService.raiseEvent("DEVICE INFO: " + device.getDeviceName() + " - Could not parse actual status.", EventEntry.EventType.WARNING, 60);
            return false;
        }
     }

    @Override
    public float getTemperature() {
        try {
            // Unlike the other getters, a failure here raises an ERROR event that includes the
            // exception message.
            return Float.parseFloat(statusJSON.get("temperature").toString());
        } catch (Exception e) {
            eventEntryManagerService.raiseEvent("Device: " + device.getDeviceName() + ": Could not parse temperature - " + e.getMessage(), EventEntry.EventType.ERROR, 60);
            return 0;
        }
    }

    @Override
    public void refreshData() {
        statusJSON = getCurrentData();
    }

    /**
     * Compares the text form of the reply's ison node. With {"ison":true}, an expected value of
     * true gives true and false gives false. A quoted "true" has the text "\"true\"", so it
     * matches neither branch and gives false. Invalid JSON or a missing ison node raises an ERROR
     * event and returns false.
     */
    public boolean ProcessResponse(String response, boolean expectedResponse) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonResponse = mapper.readTree(response);
            if (jsonResponse.get("ison").toString().equals("false") && expectedResponse == false) {
                //if turn off API run and response false, return true
                //if turn on API run and response true, return true
                //else return false
                return true;
            } else if (jsonResponse.get("ison").toString().equals("true") && expectedResponse == true) {
                return true;
            } else {
                return false;
            }
        }catch(Exception e){
            eventEntryManagerService.raiseEvent("API Error: there was exception thrown during API command: " + e.getMessage(), EventEntry.EventType.ERROR, 60);
            return false;
        }
    }

}
