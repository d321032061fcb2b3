/*
 * Polls a Solax wallbox over its local HTTP interface and turns the JSON reply into a map of named
 * readings. A scheduled method calls collectData, which reads the address and password from
 * configuration and posts a form request through CallSolaxWallbox. It then takes identity fields
 * from the Information array and uses the serial number to load a field mapping for the Data
 * array. The result is handed to saveinfodata and returned. Connection or reply failures raise
 * error events and yield an empty map, while a parse failure still returns the identity fields.
 */
package cz.ralvebex.sunny.services.collectors.EVCollectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import cz.ralvebex.sunny.config.InverterMap;
import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.invertermaps.InverterMappingConfigurationFactory;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import cz.ralvebex.sunny.services.collectors.DataCollectorAbstractService;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service
public class SolaxWallboxCollector extends DataCollectorAbstractService {

    private final EventEntryManagerService eventEntryManagerService;
    private final SunnyConfigurationService sunnyConfigurationService;
    private final InverterMappingConfigurationFactory inverterMappingConfigurationFactory;
    private final RestTemplate restTemplate;

    @Autowired
    public SolaxWallboxCollector(InfoDataManagerService infoDataManagerService,
                                 InverterMappingConfigurationFactory inverterMappingConfigurationFactory,
                                 SunnyConfigurationService sunnyConfigurationService,
                                 EventEntryManagerService eventEntryManagerService) {
        super(infoDataManagerService);
        this.inverterMappingConfigurationFactory = inverterMappingConfigurationFactory;
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.eventEntryManagerService = eventEntryManagerService;

        // Both timeouts are 5000 ms, so an unanswered request blocks the scheduled thread for at
        // most about 5 s to connect plus 5 s to read before CallSolaxWallbox catches the
        // exception.
        SimpleClientHttpRequestFactory clientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        clientHttpRequestFactory.setConnectTimeout(5000);
        clientHttpRequestFactory.setReadTimeout(5000);
        this.restTemplate = new RestTemplate(clientHttpRequestFactory);

    }

    /**
     * fixedDelay counts the 5 s from the end of the previous run, so a slow reply delays the next
     * poll instead of overlapping it; the returned map is ignored here because collectData already
     * saves it.
     */
    @Scheduled(fixedDelay = 5000) // Run every 5 seconds
    public void scheduledCollection() {
        collectData();
    }

    /**
     * Collect data from the Solax Wallbox using a local API.
     *
     * @return A map containing the collected data with keys as InverterMap strings.
     */
    @Override
    public HashMap<String, Map.Entry<String, String>> collectData() {
        String localIp = sunnyConfigurationService.getSetting("wallbox_ip_address");
        String localPassword = sunnyConfigurationService.getSetting("wallbox_password");
        // Both settings are required; when either is absent or blank, no request is made, no event
        // is raised and callers get an empty map.
        if (localIp == null || localPassword == null || localIp.isEmpty() || localPassword.isEmpty()) {
            return new HashMap<>(); // Return empty if IP or password is not set
        }
        NicePrinter.nicePrint("Collecting data from Solax Wallbox", sunnyConfigurationService.getSetting("debug_mode"));
        HashMap<String, Map.Entry<String, String>> dataMap = new HashMap<>();
        try {
            String response = CallSolaxWallbox(localIp, localPassword);
            // CallSolaxWallbox returns an empty string after raising its own error event, and a
            // reply with no body gives null, so both cases stop here without a second event.
            if (response == null || response.isEmpty()) {
                return new HashMap<>(); // Return empty if pulling response failed
            }
            ObjectMapper mapper = JsonMapper.builder().configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true).build();
            JsonNode jsonResponseWhole = mapper.readTree(response);
            JsonNode informationNode = jsonResponseWhole.get("Information");
            String wallboxSN = "";
            // The serial's position depends on the reply: when the top-level type field is a JSON
            // string the serial is read from Information[3], otherwise from Information[2]. If
            // Information is not an array, no identity fields are added and the serial stays empty
            // for the lookup below.
            if (informationNode.isArray()) {
                if (jsonResponseWhole.get("type").isTextual()) {
                    wallboxSN = informationNode.get(3).textValue();
                } else {
                    wallboxSN = informationNode.get(2).textValue();
                }
                // Each entry stores the reading as its key with an empty second element; the ARM
                // version comes from Information[5] and the DSP version from Information[4].
                dataMap.put("solax_wallbox_serial_number", new AbstractMap.SimpleEntry<>(wallboxSN, ""));
                String armVersion = informationNode.get(5).asText();
                dataMap.put("solax_wallbox_arm_version", new AbstractMap.SimpleEntry<>(armVersion, ""));
                String dspVersion = informationNode.get(4).asText();
                dataMap.put("solax_wallbox_dsp_version", new AbstractMap.SimpleEntry<>(dspVersion, ""));
            }

            // Load inverter's API mappings
            Map<String, ArrayList<String>> apiMapperString = inverterMappingConfigurationFactory.getInverterConfig(wallboxSN, cz.ralvebex.sunny.domain.inverter.Inverter.CommunicationType.LocalAPI).getInverterMap();
            HashMap<String, InverterMap> apiMapper = getFinalMap(apiMapperString);

            JsonNode jsonResponseData = jsonResponseWhole.get("Data");
            // Parse errors are caught separately so the identity fields already in dataMap are
            // still saved and returned; only the event text differs from a connection failure.
            try {
                if (jsonResponseData.isArray()) {
                      dataMap.putAll(parseValues(jsonResponseData, apiMapper));
                }
            } catch (Exception e) {
                NicePrinter.nicePrint("Issue while parsing the data from the Wallbox. Error: " + e.getMessage(), sunnyConfigurationService.getSetting("debug_mode"));
                eventEntryManagerService.raiseEvent("SOLAX: Solax Wallbox data parsing threw en exception: " + e.getMessage(), EventEntry.EventType.ERROR, 60);
            }
            // Runs after both parts, so a partial map holding only identity fields is still
            // stored.
            saveinfodata(dataMap);
            return dataMap;
        } catch (Exception e) {
            // Any other exception, such as a reply that is not valid JSON, lands here and returns
            // an empty map without saving anything.
            NicePrinter.nicePrint("Issue while connecting to the Wallbox. Error: " + e.getMessage(), sunnyConfigurationService.getSetting("debug_mode"));
            eventEntryManagerService.raiseEvent("SOLAX: Solax Wallbox request threw en exception: " + e.getMessage(), EventEntry.EventType.ERROR, 60);
        }
        return new HashMap<>();
    }


    /**
     * Posts the password as a form to the root path of the given address and returns the raw body;
     * any failure becomes an empty string after an error event, so callers test for emptiness
     * instead of catching.
     */
    public String CallSolaxWallbox(String ip, String password) {
            try {
                HttpEntity<MultiValueMap<String, String>> entity = getMultiValueMapHttpEntity(password);
                ResponseEntity<String> response = restTemplate.exchange("http://" + ip + "/", HttpMethod.POST, entity, String.class);
                return response.getBody();
            } catch (Exception e) {
                eventEntryManagerService.raiseEvent("Solax wallbox did not return any data: " + e.getMessage(), EventEntry.EventType.ERROR);
                NicePrinter.nicePrint("Solax wallbox did not return any data: " + e.getMessage(), sunnyConfigurationService.getSetting("debug_mode"));
                return "";
            }
    }

    @NotNull
    private static HttpEntity<MultiValueMap<String, String>> getMultiValueMapHttpEntity(String password) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("'X-Forwarded-For'", "'5.8.8.8'");
        // The body carries the form fields optType=ReadRealTimeData and pwd; as a MultiValueMap of
        // strings, RestTemplate sends it URL-encoded.
        MultiValueMap<String, String> postData = new LinkedMultiValueMap<>();
        postData.add("optType", "ReadRealTimeData");
        postData.add("pwd", password);
        return new HttpEntity<>(postData, headers);
    }
}
