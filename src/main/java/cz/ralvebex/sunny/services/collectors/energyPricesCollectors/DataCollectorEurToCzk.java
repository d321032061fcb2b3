package cz.ralvebex.sunny.services.collectors.energyPricesCollectors;

import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import cz.ralvebex.sunny.services.collectors.DataCollectorAbstractService;

import java.time.Duration;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
// This class is responsible for collecting the current EUR to CZK exchange rate from the CNB website. Run every 5 min.
public class DataCollectorEurToCzk extends DataCollectorAbstractService {

    private final RestTemplate restTemplate;
    private final EventEntryManagerService eventEntryManagerService;

    public DataCollectorEurToCzk(InfoDataManagerService infoDataManagerService, SunnyConfigurationService sunnyConfigurationService, RestTemplateBuilder restTemplateBuilder, EventEntryManagerService eventEntryManagerService) {
        super(infoDataManagerService);

        // timeouts for both connecting and reading the response
        restTemplate = restTemplateBuilder
                .setConnectTimeout(Duration.ofSeconds(15))
                .setReadTimeout(Duration.ofSeconds(15))
                .build();

        this.eventEntryManagerService = eventEntryManagerService;
    }

    /**
     * fixedDelay counts the 300000 ms from the end of the previous run, so a slow call bounded by
     * the 15 s timeouts never overlaps the next one.
     */
    @Scheduled(fixedDelay = 300000)
    public void scheduledCollection() {
        // we call this every 5 minutes
        collectData();
    }

    @Override
    public HashMap<String, Map.Entry<String, String>> collectData() {

        try {

            HashMap<String, Map.Entry<String, String>> dataMap = new HashMap<>();

            String url = "https://www.cnb.cz/cs/financni_trhy/devizovy_trh/kurzy_devizoveho_trhu/denni_kurz.txt";

            // get the response from the url
            String response = restTemplate.getForObject(url, String.class);

            // split the response by new line
            String[] lines = response.split("\n");

            // loop through the lines and find the EUR line
            for (String line : lines) {
                // Matching lines are split on "|"; a rate such as "25,125" is stored as "25.125".
                if (line.startsWith("EMU")) {
                    // split the line by pipe
                    String[] parts = line.split("\\|");

                    // check if the line is for EUR
                    if (parts[3].equals("EUR")) {
                        // get the exchange rate
                        dataMap.put("euro_to_czk", new AbstractMap.SimpleEntry<>(parts[4].replace(",", "."), "EUR/CZK"));
                        // Only the first EUR line is used.
                        break;
                    }
                }
            }

            // Also runs when no EUR line was found, with an empty map.
            saveinfodata(dataMap);
        } catch (Exception e) {
            // Any failure, including a null response or a short line, becomes an ERROR event and
            // is not rethrown.
            eventEntryManagerService.raiseEvent("Error while collecting data from CNB website: " + e.getMessage(), EventEntry.EventType.ERROR, 60);
        }
        // Always empty; the rate reaches others only through saveinfodata.
        return new HashMap<String, Map.Entry<String, String>>();
    }
}
