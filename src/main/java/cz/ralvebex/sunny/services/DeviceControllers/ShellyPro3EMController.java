/*
 * Reads the power of one phase of a Shelly Gen2 three-phase energy meter from the EM.GetStatus RPC
 * result. refreshData caches the parent's getCurrentData response. getCurrentConsumption then
 * picks the field whose prefix comes from the device's relay/meter number.
 */
package cz.ralvebex.sunny.services.DeviceControllers;

import com.fasterxml.jackson.databind.JsonNode;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.services.EventEntryManagerService;

public class ShellyPro3EMController extends ShellyController implements DeviceController {

    private JsonNode statusJSON;

    // Maps the meter number to the phase prefix used in the EM status fields
    private String relayMeterNumberToLetter(int relayMeterNumber) {

        // 0, 1 and 2 map to phases a, b and c. Any other number, negative ones included, selects
        // the total. So meter number 1 reads b_act_power and 7 reads total_act_power.
        return switch (relayMeterNumber) {
            case 0 -> "a";
            case 1 -> "b";
            case 2 -> "c";
            default -> "total";
        };
    }

    public ShellyPro3EMController(Device device, EventEntryManagerService eventEntryManagerService,
                           ShellyRestService shellyRestService) {
        super(device, eventEntryManagerService, ShellyGen.gen2, shellyRestService);
        super.setTurnOnUrl("/");
        super.setTurnOffUrl("/");
        super.setStatusUrl("/rpc/EM.GetStatus?id=0");
    }

    @Override
    public float getCurrentConsumption() {
        try {
            // A missing field or a null snapshot throws here; the failure is reported as a WARNING
            // event and 0 is returned.
            return Float.parseFloat(this.statusJSON.get(this.relayMeterNumberToLetter(this.getDevice().getRelayMeterNumber()) + "_act_power").toString());
        } catch (Exception e) {
            this.getEventEntryManagerService().raiseEvent("DEVICE INFO: " + this.getDevice().getDeviceName() + " -Could not parse consumption.", EventEntry.EventType.WARNING, 60);
            return 0;
        }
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
        return true;
    }

    @Override
    public float getTemperature() {
        return 0;
    }

    @Override
    public void refreshData() {
        this.statusJSON = this.getCurrentData();
    }

}
