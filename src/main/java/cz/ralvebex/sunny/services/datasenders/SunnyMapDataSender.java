/*
 * Every 10 seconds after the previous run finishes, and only when the send_data_to_sunnymap
 * setting parses as true, sends the current total panel power and today's energy to a fixed map
 * endpoint. The configured token goes in the JSON body. Current power is divided by 1000 and
 * formatted to two decimals, while today's value is sent exactly as stored. If today's energy
 * entry is older than ten minutes, the run is skipped and a WARNING event is raised instead.
 * Errors are caught inside the run; only client-error HTTP responses also raise an event.
 */
package cz.ralvebex.sunny.services.datasenders;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;

import java.util.Date;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Service
public class SunnyMapDataSender {

    private final InfoDataManagerService infoDataManagerService;
    private final SunnyConfigurationService sunnyConfigurationService;

    private final EventEntryManagerService eventEntryManagerService;

    @Autowired
    public SunnyMapDataSender(InfoDataManagerService infoDataManagerService, SunnyConfigurationService sunnyConfigurationService, EventEntryManagerService eventEntryManagerService) {
        this.eventEntryManagerService = eventEntryManagerService;
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.infoDataManagerService = infoDataManagerService;
    }

    //every 10 seconds
    @Scheduled(fixedDelay = 10000)
    public void SendData() {

        // Boolean.parseBoolean returns true only for "true" in any letter case. A null setting or
        // any other text counts as false, so nothing is sent.
        if (!Boolean.parseBoolean(sunnyConfigurationService.getSetting("send_data_to_sunnymap"))) {
            return;
        }

        try {
            String token = sunnyConfigurationService.getSetting("sunnymap_token");
            // A stored value of "1500" becomes 1.5 after the division and "1.50" after formatting.
            // Text that is not a number throws NumberFormatException, which is caught below.
            String currentProduction = infoDataManagerService.findByDataKey("solax_solar_panels_power_total").getDataValue();
            float currentProductionFloat = Float.parseFloat(currentProduction);
            currentProductionFloat = currentProductionFloat / 1000f;
            // Locale.US keeps the decimal point. A comma locale would produce "1,50", which would
            // not be a valid number in the hand-built JSON.
            currentProduction = String.format(Locale.US, "%.2f", currentProductionFloat);

            InfoData infoData = infoDataManagerService.findByDataKey("solax_today_energy");

            // The freshness check covers only the solax_today_energy entry. The cutoff is
            // 10*60*1000 = 600000 ms before now, so data last updated eleven minutes ago is
            // rejected.
            Date dataFreshness = infoData.getDataFreshness();
            if(dataFreshness.before(
                    new Date(System.currentTimeMillis() - 10 * 60 * 1000)
            )) {
                NicePrinter.nicePrint("SunnyMap sender: You have old data, check if everything is set up correctly. Not sending to SunnyMap.", sunnyConfigurationService.getSetting("debug_mode"));
                this.eventEntryManagerService.raiseEvent("SunnyMap sender: You have old data, check if everything is set up correctly. Not sending to SunnyMap.", EventEntry.EventType.WARNING, 60);
                return;
            }

            // This value is placed in the JSON without quotes, so the body contains a JSON number
            // only when the stored text is numeric.
            String todayProduction = infoData.getDataValue();

            // Unlike the other sender, this one builds a new RestTemplate with default settings on
            // every run.
            RestTemplate restTemplate = new RestTemplate();

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            // Create your JSON payload
            String json = "{\"" +
                    "tokenHash\": \"" + token +
                    "\", \"currentProduction\": " + currentProduction +
                    ", \"todayProduction\": " + todayProduction + "}";

            HttpEntity<String> entity = new HttpEntity<>(json, headers);

            // Send the POST request
            ResponseEntity<String> response = restTemplate.exchange(
                    "https://solar-map.example/send_generation_data", // URL
                    HttpMethod.POST, // HTTP method
                    entity, // HttpEntity containing the body and headers
                    String.class // The expected response type
            );

            // Process the response
            String responseBody = response.getBody();
            // The response body is only printed in debug mode; it does not change any state.
            NicePrinter.nicePrint("SunnyMap response: " + responseBody, sunnyConfigurationService.getSetting("debug_mode"));
        }
        catch (Exception e) {
            // This also catches the parse errors above, so every failure ends the current run
            // quietly and the next scheduled run tries again.
            NicePrinter.nicePrint("Something went wrong when sending data to SunnyMap: " + e.getMessage(), sunnyConfigurationService.getSetting("debug_mode"));
            // Print details
            if (e instanceof HttpClientErrorException clientError) {
                // Only HttpClientErrorException, the 4xx case, raises a WARNING event. Server
                // errors, timeouts and parse errors are printed only.
                this.eventEntryManagerService.raiseEvent("Issue when sending data to SunnyMap: " + e.getMessage(), EventEntry.EventType.WARNING, 60);
                NicePrinter.nicePrint("Error details: " + clientError.getResponseBodyAsString(), sunnyConfigurationService.getSetting("debug_mode"));
            }
        }
    }
}
