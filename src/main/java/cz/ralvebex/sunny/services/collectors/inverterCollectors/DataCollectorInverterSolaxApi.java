/*
 * Reads live values and settings from one inverter over its local HTTP interface and saves them as
 * named values. A caller first gives the instance an inverter through setInverter. collectData
 * then posts two form requests to the inverter's IP, one with optType ReadRealTimeData and one
 * with ReadSetData, each carrying the local password. The JSON replies become a map of key to
 * value-and-unit pairs, using field mappings looked up by the inverter's serial number, and
 * SolaxCalculateValues adds derived values to that map. The map then goes through
 * prependInverterId and saveinfodata, even when some steps failed.
 */
package cz.ralvebex.sunny.services.collectors.inverterCollectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import cz.ralvebex.sunny.config.InverterMap;
import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.domain.inverter.LocalAPIDetails;
import cz.ralvebex.sunny.invertermaps.InverterMappingConfigurationFactory;
import cz.ralvebex.sunny.repositories.InverterRepository;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.InverterCollectorAbstractService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Prototype scope gives each lookup of this bean a new instance, so each instance holds its own
 * inverter from setInverter and shares no inverter with other collectors.
 */
@Service
@Scope(value = "prototype")
public class DataCollectorInverterSolaxApi extends InverterCollectorAbstractService {

    private static final Logger log = LoggerFactory.getLogger(DataCollectorInverterSolaxApi.class);
    private final EventEntryManagerService eventEntryManagerService;
    private final SunnyConfigurationService sunnyConfigurationService;
    private final InverterMappingConfigurationFactory inverterMappingConfigurationFactory;
    /**
     * Built in the constructor on a JDK request factory with 5-second connect and read timeouts,
     * so an unreachable inverter fails each call within seconds instead of blocking the
     * collection.
     */
    private final RestTemplate restTemplate;
    private final InfoDataManagerService infoDataManagerService;
    private final InverterRepository inverterRepository;

    @Autowired
    public DataCollectorInverterSolaxApi(InfoDataManagerService infoDataManagerService, InverterMappingConfigurationFactory inverterMappingConfigurationFactory, SunnyConfigurationService sunnyConfigurationService, EventEntryManagerService eventEntryManagerService, InverterRepository inverterRepository) {
        super(infoDataManagerService, inverterRepository);
        this.inverterMappingConfigurationFactory = inverterMappingConfigurationFactory;
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.eventEntryManagerService = eventEntryManagerService;
        this.infoDataManagerService = infoDataManagerService;

        SimpleClientHttpRequestFactory clientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        clientHttpRequestFactory.setConnectTimeout(5000);
        clientHttpRequestFactory.setReadTimeout(5000);

        this.restTemplate = new RestTemplate(clientHttpRequestFactory);
        this.inverterRepository = inverterRepository;
    }


    /**
     * Posts the form to the root path of the given IP and returns the raw body. Any failure,
     * including a timeout, raises an error event, prints a debug line and returns an empty string
     * instead of throwing, so the caller still gets a String back.
     */
    public String callSolaxInverter(String ip, String password, String optType) {
        try {
            HttpEntity<MultiValueMap<String, String>> entity = getMultiValueMapHttpEntity(password, optType);
            ResponseEntity<String> response = restTemplate.exchange("http://" + ip + "/", HttpMethod.POST, entity, String.class);
            return response.getBody();
        } catch (Exception e) {
            eventEntryManagerService.raiseEvent("Solax inverter did not return any data: " + e.getMessage(), EventEntry.EventType.ERROR);
            NicePrinter.nicePrint("Solax inverter did not return any data: " + e.getMessage(), sunnyConfigurationService.getSetting("debug_mode"));
            return "";
        }
    }

    /**
     * RestTemplate sends a MultiValueMap body as a form-encoded request, so the inverter receives
     * optType and pwd as form fields.
     */
    private static HttpEntity<MultiValueMap<String, String>> getMultiValueMapHttpEntity(String password, String optType) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("'X-Forwarded-For'", "'5.8.8.8'");
        MultiValueMap<String, String> postData = new LinkedMultiValueMap<>();
        postData.add("optType", optType);
        postData.add("pwd", password);

        return new HttpEntity<>(postData, headers);
    }

    @Override
    public HashMap<String, Map.Entry<String, String>> collectData() {

        // Without an inverter there are no connection details to read, so nothing is requested or
        // saved and an empty map is returned.
        if (this.inverter == null) {
            NicePrinter.nicePrint("Inverter is null, not collecting data on instance " + this, sunnyConfigurationService.getSetting("debug_mode"));
            return new HashMap<String, Map.Entry<String, String>>();
        }

        NicePrinter.nicePrint("Collecting data from Solax inverter", sunnyConfigurationService.getSetting("debug_mode"));

        // This cast sits outside the try, so an inverter whose connection details are not
        // LocalAPIDetails throws ClassCastException to the caller.
        LocalAPIDetails connectionDetails = (LocalAPIDetails) this.inverter.getConnectionDetails();

        String localIp = connectionDetails.getIp();
        String localPassword = connectionDetails.getLocalPassword();

        // The password is masked in debug output, and only whether it is null is shown.
        NicePrinter.nicePrint("Local IP: " + localIp + "; Local password: " + (localPassword == null ? "null" : "***"), sunnyConfigurationService.getSetting("debug_mode"));

        // A missing or empty IP or password raises an error event and returns an empty map before
        // any request, so nothing is saved.
        if (localIp == null || localPassword == null || localIp.isEmpty() || localPassword.isEmpty()) {
            eventEntryManagerService.raiseEvent("{datacollectorinverter.notconfigured_error}", EventEntry.EventType.ERROR, 60);
            return new HashMap<String, Map.Entry<String, String>>();
        }

        // Assigned "" before the Information check, so if Information is not an array the mapping
        // lookups below receive an empty serial number.
        String inverterSN;

        HashMap<String, Map.Entry<String, String>> dataMap = new HashMap<>();

        try {
            String response = callSolaxInverter(localIp, localPassword, "ReadRealTimeData");

            ObjectMapper mapper = JsonMapper.builder()
                    .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
                    .build();

            JsonNode jsonResponseWhole = mapper.readTree(response);

            NicePrinter.nicePrint("Collecting inverter data: " + jsonResponseWhole.toString(), sunnyConfigurationService.getSetting("debug_mode"));

            //  WiFi SN
            String WifiSN;
            // The case-insensitive mapper feature affects binding to objects, not JsonNode.get, so
            // both spellings of the serial key are checked, with lowercase sn preferred.
            if (jsonResponseWhole.get("sn") == null) {
                WifiSN = jsonResponseWhole.get("SN").textValue();
            } else {
                WifiSN = jsonResponseWhole.get("sn").textValue();
            }
            dataMap.put("solax_wifi_serial_number", new AbstractMap.SimpleEntry<>(WifiSN, ""));

            //  Wifi Version
            String WifiVersion = jsonResponseWhole.get("ver").textValue();
            dataMap.put("solax_wifi_firmware_version", new AbstractMap.SimpleEntry<>(WifiVersion, ""));

            //  Inverter Serial number - from information section
            JsonNode informationNode = jsonResponseWhole.get("Information");
            inverterSN = "";
            // The Information array is read by position. The serial is at index 3 when the
            // top-level type is a string and at index 2 otherwise. The DSP version is at index 4
            // and the ARM version at index 6. textValue gives null for a non-text serial, while
            // asText turns numeric versions into text.
            if (informationNode.isArray()) {
                // position of the serial number depends on whether the "type" field is textual
                if (jsonResponseWhole.get("type").isTextual()) {
                    inverterSN = informationNode.get(3).textValue();
                } else {
                    inverterSN = informationNode.get(2).textValue();
                }
                dataMap.put("solax_inverter_serial_number", new AbstractMap.SimpleEntry<>(inverterSN, ""));

                // ARM firmware version
                String armVersion = informationNode.get(6).asText();
                dataMap.put("solax_inverter_arm_version", new AbstractMap.SimpleEntry<>(armVersion, ""));

                // DSP firmware version
                String dspVersion = informationNode.get(4).asText();
                dataMap.put("solax_inverter_dsp_version", new AbstractMap.SimpleEntry<>(dspVersion, ""));
            }

            // Load the mapping for the inverter from the Inverter Mapping Configuration Factory
            // and use it to parse and save the data.

            Map<String, ArrayList<String>> apiMapperString = this.inverterMappingConfigurationFactory.getInverterConfig(inverterSN, Inverter.CommunicationType.LocalAPI).getInverterMap();
            HashMap<String, InverterMap> apiMapper = getFinalMap(apiMapperString);

            // The real-time mapping is always requested for LocalAPI, while the settings mapping
            // uses the communication type stored on the inverter's connection details.
            Map<String, ArrayList<String>> apiMapperSettingsString = this.inverterMappingConfigurationFactory.getInverterSettingsConfig(inverterSN, this.inverter.getConnectionDetails().getCommunicationType()).getInverterMap();
            HashMap<String, InverterMap> apiMapperSettings = getFinalMap(apiMapperSettingsString);

            // 1. Values - current data
            JsonNode jsonResponseData = jsonResponseWhole.get("Data");
            // A failure in parsing or calculation raises its own event but does not stop the
            // settings request. Keys already placed in dataMap stay, including the Wi-Fi and
            // Information fields.
            try {
                // If the Data key is missing, get returns null and isArray throws, which the inner
                // catch reports. A Data value that is present but not an array is skipped
                // silently.
                if (jsonResponseData.isArray()) {
                    // Adding new keys or replacing the keys which already existed
                    dataMap.putAll(parseValues(jsonResponseData, apiMapper));

                    NicePrinter.nicePrint("Collecting inverter data 1: " + dataMap, sunnyConfigurationService.getSetting("debug_mode"));

                    // Calculate more values and put them into dataMap with the ability to replace already existing keys
                    SolaxCalculateValues.calculateValues(dataMap, infoDataManagerService, this.inverter);

                    NicePrinter.nicePrint("Collecting inverter data: " + dataMap, sunnyConfigurationService.getSetting("debug_mode"));
                }
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("SOLAX: Solax inverter data not loaded because of an exception: {}", e.getMessage());
                }
                eventEntryManagerService.raiseEvent("SOLAX: Solax inverter data not loaded because of an exception: " + e.getMessage(), EventEntry.EventType.ERROR, 60);
            }

            // 2. Settings (SetData)
            // short pause between the two requests to the inverter
            Thread.sleep(500);
            // The real-time values sit under Data, but the settings reply is checked as a
            // top-level array.
            String response_settings = callSolaxInverter(localIp, localPassword, "ReadSetData");

            JsonNode jsonResponseData_settings = mapper.readTree(response_settings);
            try {
                // A settings reply that is not an array only produces a debug line, with no event
                // raised.
                if (jsonResponseData_settings.isArray()) {
                    NicePrinter.nicePrint("Collecting inverter settings: " + jsonResponseData_settings, sunnyConfigurationService.getSetting("debug_mode"));
                    dataMap.putAll(parseValues(jsonResponseData_settings, apiMapperSettings));
                } else {
                    NicePrinter.nicePrint("Collecting inverter settings: not an array", sunnyConfigurationService.getSetting("debug_mode"));
                }
            } catch (Exception e) {
                // SLF4J treats the trailing exception argument as the throwable, so the warning
                // carries the stack trace as well as the message.
                log.warn("SOLAX: Solax inverter settings not loaded because of an exception: {}", e.getMessage(), e);
                eventEntryManagerService.raiseEvent("SOLAX: Solax inverter settings not loaded because of an exception: " + e.getMessage(), EventEntry.EventType.ERROR, 60);
            }

        } catch (Exception e) {
            // This catch takes failures of the first request's parsing, the Wi-Fi and Information
            // fields, the mapping lookups, the pause or the settings parsing. Collection then
            // stops, but dataMap keeps what was gathered and is still saved below.
            NicePrinter.nicePrint("Issue while connecting to the Inverter. Error: " + e.getMessage(), sunnyConfigurationService.getSetting("debug_mode"));
            eventEntryManagerService.raiseEvent("SOLAX: Solax inverter request threw en exception: " + e.getMessage(), EventEntry.EventType.ERROR, 60);
        }

        // add the inverter id to the dataMap keys
        dataMap = prependInverterId(dataMap);

        // Every path past the configuration check reaches this save, so a failed poll saves a
        // partial or even empty map.
        saveinfodata(dataMap);
        // Returns the same map that was saved, after prependInverterId, so callers see the keys
        // with the inverter id added.
        return dataMap;
    }

    @Override
    public void setInverter(Inverter inverter) {
        // Must be called before collectData, which otherwise returns an empty map. The debug line
        // includes this instance so prototype instances can be told apart.
        this.inverter = inverter;
        NicePrinter.nicePrint("Setting inverter: " + inverter + "; on instance: " + this, sunnyConfigurationService.getSetting("debug_mode"));
    }
}
