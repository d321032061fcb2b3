/*
 * Sends JSON requests to the configured remote API with a bearer token and returns the raw
 * response, turning any failure into an error event and a null result.
 */
package cz.ralvebex.sunny.services.click;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class ClickAPIService {

    private final SunnyConfigurationService sunnyConfigurationService;
    private final EventEntryManagerService eventEntryManagerService;
    private final RestTemplate restTemplate;
    /**
     * Base URL for every request. The request URL is this value with apiPath appended directly, so
     * apiPath must carry its own leading slash, as "/data/..." in the collector does.
     */
    @Value("${sunnyhomeonline.url}")
    private String sunnyHomeOnlineUrlConfig;

    public ClickAPIService(SunnyConfigurationService sunnyConfigurationService, EventEntryManagerService eventEntryManagerService, RestTemplate restTemplate) {
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.eventEntryManagerService = eventEntryManagerService;
        this.restTemplate = restTemplate;
    }


    /**
     * Returns the full response so the caller can check the status itself. When exchange throws
     * for any reason it returns null instead, so every caller must test for null before reading
     * the response.
     */
    public ResponseEntity<String> callClickAPI(String user, String token, String json, String apiPath, HttpMethod method) {

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Adds an Authorization header of the form "Bearer " followed by the token.
        headers.setBearerAuth(token);

        NicePrinter.nicePrint("SUNNYHOME CLICK API SERVICE: Sending request to url: " + sunnyHomeOnlineUrlConfig + apiPath + " with payload - " + json, sunnyConfigurationService.getSetting("debug_mode"));
        HttpEntity<String> entity = new HttpEntity<String>(json, headers);
        try {
            // The body is kept as a plain String, and any JSON parsing is left to the caller.
            ResponseEntity<String> response = restTemplate.exchange(sunnyHomeOnlineUrlConfig + apiPath, method, entity, String.class);
            NicePrinter.nicePrint("SUNNYHOME CLICK API SERVICE: Response from remote-portal.example: " + response.getBody(), sunnyConfigurationService.getSetting("debug_mode"));
            return response;
        } catch (Exception e) {
            // The exception message goes into both the event log and the debug print, and the
            // exception is not rethrown.
            eventEntryManagerService.raiseEvent("SUNNYHOME CLICK API SERVICE: Error while calling remote-portal.example API: " + e.getMessage(), EventEntry.EventType.ERROR, 60);
            NicePrinter.nicePrint("SUNNYHOME CLICK API SERVICE: Error while calling remote-portal.example API: " + e.getMessage(), sunnyConfigurationService.getSetting("debug_mode"));
            return null;
        }
    }
}
