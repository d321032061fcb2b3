package cz.ralvebex.sunny.services.collectors.inverterCollectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.inverter.CloudApiDetails;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.repositories.InverterRepository;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.InverterCollectorAbstractService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Reads an inverter's real-time data from the Solax cloud API ({cloudUrl}?tokenId=&sn=) and saves it
 * under the keys the local API collector uses. Prototype scope gives each inverter its own instance.
 */
@Service
@Scope(value = "prototype")
public class DataCollectorSolaxCloud extends InverterCollectorAbstractService {

    /**
     * Numeric fields of the cloud "result" object: field -> (key, units).
     */
    private static final Map<String, Map.Entry<String, String>> NUMERIC_FIELDS = Map.ofEntries(
            Map.entry("acpower", new AbstractMap.SimpleEntry<>("solax_acpower", "W")),
            Map.entry("yieldtoday", new AbstractMap.SimpleEntry<>("solax_today_yield", "kWh")),
            Map.entry("yieldtotal", new AbstractMap.SimpleEntry<>("solax_total_energy", "kWh")),
            Map.entry("feedinpower", new AbstractMap.SimpleEntry<>("solax_exported_power", "W")),
            Map.entry("feedinenergy", new AbstractMap.SimpleEntry<>("solax_total_feedin_energy", "kWh")),
            Map.entry("consumeenergy", new AbstractMap.SimpleEntry<>("solax_total_consumption", "kWh")),
            Map.entry("feedinpowerM2", new AbstractMap.SimpleEntry<>("solax_meter2_power", "W")),
            Map.entry("soc", new AbstractMap.SimpleEntry<>("solax_battery_remaining_capacity", "%")),
            Map.entry("peps1", new AbstractMap.SimpleEntry<>("solax_eps_x3_power_phase1", "W")),
            Map.entry("peps2", new AbstractMap.SimpleEntry<>("solax_eps_x3_power_phase2", "W")),
            Map.entry("peps3", new AbstractMap.SimpleEntry<>("solax_eps_x3_power_phase3", "W")),
            Map.entry("batPower", new AbstractMap.SimpleEntry<>("solax_battery_power", "W")),
            Map.entry("powerdc1", new AbstractMap.SimpleEntry<>("solax_solar_panels_power_1", "W")),
            Map.entry("powerdc2", new AbstractMap.SimpleEntry<>("solax_solar_panels_power_2", "W")),
            Map.entry("powerdc3", new AbstractMap.SimpleEntry<>("solax_solar_panels_power_3", "W")),
            Map.entry("powerdc4", new AbstractMap.SimpleEntry<>("solax_solar_panels_power_4", "W"))
    );

    private final EventEntryManagerService eventEntryManagerService;
    private final SunnyConfigurationService sunnyConfigurationService;
    private final InfoDataManagerService infoDataManagerService;
    private final RestTemplate restTemplate;

    @Autowired
    public DataCollectorSolaxCloud(InfoDataManagerService infoDataManagerService, SunnyConfigurationService sunnyConfigurationService, EventEntryManagerService eventEntryManagerService, InverterRepository inverterRepository) {
        super(infoDataManagerService, inverterRepository);
        this.infoDataManagerService = infoDataManagerService;
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.eventEntryManagerService = eventEntryManagerService;

        // Connect and read are each capped at 5 s, so a cloud that does not answer cannot hold up
        // a collection run indefinitely.
        SimpleClientHttpRequestFactory clientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        clientHttpRequestFactory.setConnectTimeout(5000);
        clientHttpRequestFactory.setReadTimeout(5000);
        this.restTemplate = new RestTemplate(clientHttpRequestFactory);
    }

    /**
     * On any failure (no answer, success false, unreadable body) an event is raised and nothing is
     * saved.
     */
    @Override
    public HashMap<String, Map.Entry<String, String>> collectData() {
        // Prototype instances start without an inverter until setInverter runs; until then an
        // empty map is returned and nothing is saved.
        if (this.inverter == null) {
            NicePrinter.nicePrint("Inverter is null, not collecting data on instance " + this, sunnyConfigurationService.getSetting("debug_mode"));
            return new HashMap<>();
        }

        // This collector must only be given inverters whose details are CloudApiDetails; any other
        // type fails this cast, which sits outside the try.
        CloudApiDetails connectionDetails = (CloudApiDetails) this.inverter.getConnectionDetails();
        HashMap<String, Map.Entry<String, String>> dataMap = new HashMap<>();

        try {
            // Token and serial are URI variables and so get encoded; cloudUrl is used as given.
            String response = restTemplate.getForObject(connectionDetails.getCloudUrl() + "?tokenId={tokenId}&sn={sn}", String.class,
                    connectionDetails.getCloudApiKey(), connectionDetails.getWifiDongleCode());
            JsonNode jsonResponse = new ObjectMapper().readTree(response);
            NicePrinter.nicePrint("Collecting Solax cloud data: " + jsonResponse, sunnyConfigurationService.getSetting("debug_mode"));

            // A missing or non-boolean success counts as a failure.
            if (!jsonResponse.path("success").asBoolean(false)) {
                eventEntryManagerService.raiseEvent("SOLAX CLOUD: Solax cloud did not return data: " + jsonResponse.path("exception").asText(), EventEntry.EventType.ERROR, 60);
                // Returning here skips both prefixing and saving, so a failed cycle stores
                // nothing.
                return dataMap;
            }
            // A successful answer without a result object throws in the loop below and is handled
            // as a failure.
            JsonNode result = jsonResponse.get("result");

            for (Map.Entry<String, Map.Entry<String, String>> field : NUMERIC_FIELDS.entrySet()) {
                JsonNode value = result.get(field.getKey());
                // Fields the inverter does not have come as null.
                if (value != null && value.isNumber()) {
                    // Numbers sent as JSON strings fail isNumber and are skipped.
                    dataMap.put(field.getValue().getKey(), new AbstractMap.SimpleEntry<>(Float.toString(value.floatValue()), field.getValue().getValue()));
                }
            }
            // The SunnyMap sender reads today's yield as solax_today_energy.
            if (dataMap.containsKey("solax_today_yield")) {
                // Both keys share the same entry object.
                dataMap.put("solax_today_energy", dataMap.get("solax_today_yield"));
            }
            if (result.hasNonNull("inverterSN")) {
                dataMap.put("solax_inverter_serial_number", new AbstractMap.SimpleEntry<>(result.get("inverterSN").asText(), ""));
            }
            if (result.hasNonNull("sn")) {
                dataMap.put("solax_wifi_serial_number", new AbstractMap.SimpleEntry<>(result.get("sn").asText(), ""));
            }
            // The cloud reports the run mode plus 100 (102 = normal, 107 = EPS), the local API the run
            // mode alone.
            if (result.hasNonNull("inverterStatus")) {
                // asText followed by parseInt accepts the status both as a JSON number and as a
                // numeric string.
                int status = Integer.parseInt(result.get("inverterStatus").asText());
                // Written as float text, e.g. 102 gives "2.0", in the same form as decoded
                // register values; values below 100 are kept as they are.
                dataMap.put("solax_inverter_runmode", new AbstractMap.SimpleEntry<>(Float.toString(status >= 100 ? status - 100 : status), ""));
            }

            // Runs on the unprefixed keys, before prependInverterId.
            SolaxCalculateValues.calculateValues(dataMap, infoDataManagerService, this.inverter);
        } catch (Exception e) {
            NicePrinter.nicePrint("Issue while reading the Solax cloud. Error: " + e.getMessage(), sunnyConfigurationService.getSetting("debug_mode"));
            eventEntryManagerService.raiseEvent("SOLAX CLOUD: Solax cloud request threw an exception: " + e.getMessage(), EventEntry.EventType.ERROR, 60);
            // A fresh empty map is returned, so values gathered before the exception are neither
            // returned nor saved.
            return new HashMap<>();
        }

        // Only a complete, successful reading gets here; the same prefixed map is both saved and
        // returned.
        dataMap = prependInverterId(dataMap);
        saveinfodata(dataMap);
        return dataMap;
    }

    @Override
    public void setInverter(Inverter inverter) {
        this.inverter = inverter;
        NicePrinter.nicePrint("Setting inverter: " + inverter + "; on instance: " + this, sunnyConfigurationService.getSetting("debug_mode"));
    }
}
