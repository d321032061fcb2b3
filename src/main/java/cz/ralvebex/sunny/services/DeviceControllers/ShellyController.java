package cz.ralvebex.sunny.services.DeviceControllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.services.EventEntryManagerService;

import lombok.Data;

import org.springframework.web.client.RestTemplate;

/**
 * Lombok generates getters and setters for every field, and subclass constructors use the setters
 * to fill in the three URL paths.
 */
@Data
public abstract class ShellyController implements DeviceController {

    private Device device;
    private EventEntryManagerService eventEntryManagerService;

    private RestTemplate restTemplate;

    /**
     * These paths are read only when a request is made, so they may be set after the RestTemplate
     * is built; a path left unset is joined in as the text "null".
     */
    private String turnOnUrl;
    private String turnOffUrl;
    private String statusUrl;
    private ShellyGen shellyGen;
    private ShellyRestService shellyRestService;

    /**
     * Subclasses that report meter totals in raw units multiply them by this factor.
     */
    public final float WH_KWH_CONSTANT = 0.000017f;

    public ShellyController(Device device,
                            EventEntryManagerService eventEntryManagerService,
                            ShellyGen shellyGen,
                            ShellyRestService shellyRestService) {

        this.device = device;
        this.eventEntryManagerService = eventEntryManagerService;
        this.shellyGen = shellyGen;
        this.shellyRestService = shellyRestService;
        // This call must come after the fields above are assigned, because it reads the device,
        // shellyGen and shellyRestService.
        initializeRestTemplate();
    }

    @Override
    public Device getControlledDevice() {
        return device;
    }

    @Override
    public JsonNode getCurrentData() {
        try {
            String url = "http://" + device.getDeviceIP() + getStatusUrl();
            String response = restTemplate.getForObject(url, String.class);
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readTree(response);
        } catch (
            Exception e) {
            getEventEntryManagerService().raiseEvent("DEVICE INFO: "
                + getDevice().getDeviceName()
                + " - Could not retrieve API data. Check IP address of this device.", EventEntry.EventType.WARNING, 60);
            return null;
        }
    }

    private void initializeRestTemplate() {

        // Credentials count only when both are non-null and non-empty; a username with an empty
        // password falls back to the plain template.
        boolean isUsernameProvided = device.getShellyUsername() != null && !device.getShellyUsername().isEmpty();
        boolean isPasswordProvided = device.getShellyPassword() != null && !device.getShellyPassword().isEmpty();

        if (!isUsernameProvided || !isPasswordProvided) {
            restTemplate = shellyRestService.getRestTemplate();
            return;
        }

        // gen1 devices get Basic auth, while gen2 and gen3 get Digest auth.
        switch (shellyGen) {
            case gen1:
                restTemplate = shellyRestService.getBasicAuthRestTemplate(device.getShellyUsername(), device.getShellyPassword());
                break;
            case gen2:
            case gen3:
                restTemplate = shellyRestService.getDigestAuthRestTemplate(device.getShellyUsername(), device.getShellyPassword());
                break;
            default:
                restTemplate = shellyRestService.getRestTemplate();
                break;
        }
    }

    @Override
    public boolean turnOffDevice() {
        try {
            String url = "http://" + device.getDeviceIP() + turnOffUrl;
            // The response body is discarded, so any call that throws no exception counts as
            // success.
            restTemplate.getForObject(url, String.class);
            return true;
        } catch (Exception e) {
            eventEntryManagerService.raiseEvent("Device: " + device.getDeviceName() + ": Error when turning OFF - " + e.getMessage(), EventEntry.EventType.ERROR, 60);
            return false;
        }
    }

    @Override
    public boolean turnOnDevice() {
        try {
            String url = "http://" + device.getDeviceIP() + turnOnUrl;
            restTemplate.getForObject(url, String.class);
            return true;
        } catch (Exception e) {
            eventEntryManagerService.raiseEvent("Device: " + device.getDeviceName() + ": Error when turning ON - " + e.getMessage(), EventEntry.EventType.ERROR, 60);
            return false;
        }
    }

    /**
     * The generation picks the authentication scheme in initializeRestTemplate.
     */
    public enum ShellyGen {
        gen1, gen2, gen3
    }
}
