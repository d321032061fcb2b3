/*
 * Controls channel 0 of a Gen2 switch through RPC paths set in the constructor, with gen2 passed
 * to ShellyController. refreshData stores the Switch.GetStatus JSON. The getters read apower,
 * aenergy.total, output and temperature.tC from that stored node, and on any failure they raise a
 * warning event and return 0 or false. All readings reflect only the last refresh.
 */
package cz.ralvebex.sunny.services.DeviceControllers;

import com.fasterxml.jackson.databind.JsonNode;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.services.EventEntryManagerService;

/**
 * Uses Gen2-style RPC Switch URLs for channel 0, so credentials select the Digest-auth template.
 */
public class Shelly1PMPlusController extends ShellyController implements DeviceController {

    private JsonNode statusJSON;

    public Shelly1PMPlusController(Device device, EventEntryManagerService eventEntryManagerService, ShellyRestService shellyRestService) {
        super(device, eventEntryManagerService, ShellyGen.gen2, shellyRestService);
        super.setTurnOnUrl("/rpc/Switch.Set?id=0&on=true");

        super.setTurnOffUrl("/rpc/Switch.Set?id=0&on=false");

        super.setStatusUrl("/rpc/Switch.GetStatus?id=0");
    }

    @Override
    public float getCurrentConsumption() {
        try {
            // A missing apower node makes get return null, and the resulting NullPointerException
            // is caught below.
            return Float.parseFloat(statusJSON.get("apower").toString());
        } catch (Exception e) {
            getEventEntryManagerService().raiseEvent("DEVICE INFO: " + getDevice().getDeviceName() + " -Could not parse consumption.", EventEntry.EventType.WARNING, 60);
            return 0;
        }
    }

    @Override
    public float getTotalConsumption() {
        try {
            // Divided by 1000, so an aenergy.total of 24500 becomes 24.5.
            return Float.parseFloat(statusJSON.get("aenergy").get("total").toString()) / 1000;
        } catch (Exception e) {
            getEventEntryManagerService().raiseEvent("DEVICE INFO: " + getDevice().getDeviceName() + " - Could not parse total consumption.", EventEntry.EventType.WARNING, 60);
            return 0;
        }
    }

    @Override
    public float getTodayConsumption() {
        try {
            // Example: an aenergy.total of 24500 gives 24.5. With a last-day total of 20 the
            // result is 4.5, and with 25 it is 0.
            float consumption = Float.parseFloat(statusJSON.get("aenergy").get("total").toString()) / 1000;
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
            // If the output field is missing, get returns null and the call throws, which the
            // catch turns into false.
            return statusJSON.get("output").asBoolean();
        }catch (Exception e){
            getEventEntryManagerService().raiseEvent("DEVICE INFO: " + getDevice().getDeviceName() + " - Could not parse actual status.", EventEntry.EventType.WARNING, 60);
            return false;
        }
     }

    @Override
    public float getTemperature() {
        try{
            // Reads the nested temperature.tC. A missing temperature object fails at the second
            // get and is caught.
            return Float.parseFloat(statusJSON.get("temperature").get("tC").toString());
        }catch (Exception e){
            getEventEntryManagerService().raiseEvent("DEVICE INFO: " + getDevice().getDeviceName() + " - Could not parse temperature.", EventEntry.EventType.WARNING, 60);
            return 0;
        }
    }

    @Override
    public void refreshData() {
        statusJSON = getCurrentData();
    }
}
