/*
 * Sends one authenticated JSON request to the sunnyhome.click API through the injected
 * RestTemplate and hands back the response body, or null when the call fails. The request body
 * chooses the HTTP method. Failures are reported in two different ways: a non-200 response raises
 * an ERROR event, while a 4xx client error that RestTemplate throws only produces a debug print.
 */
package cz.ralvebex.sunny.services.datasenders;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Service
public class SunnyHomeClickAPIManager {

    private final SunnyConfigurationService sunnyConfigurationService;
    private final EventEntryManagerService eventEntryManagerService;
    private final RestTemplate restTemplate;

    public SunnyHomeClickAPIManager(SunnyConfigurationService sunnyConfigurationService, EventEntryManagerService eventEntryManagerService, RestTemplate restTemplate) {
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.eventEntryManagerService = eventEntryManagerService;
        this.restTemplate = restTemplate;
    }

    public String CallSunnyHomeClickAPI(String token, String url, String jsonBody) {
        try {

            // Set up headers
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.setBearerAuth(token);



            // The debug_mode setting is passed to NicePrinter together with the message, and the
            // message includes the whole request body.
            NicePrinter.nicePrint("SUNNYHOME ONLINE DATASENDER: Calling API of sunnyhome.click: " + jsonBody, sunnyConfigurationService.getSetting("debug_mode"));
            // Create HTTP entity
            HttpEntity<String> entity = new HttpEntity<>(jsonBody, headers);

            // A null or empty body sends a GET and any other body sends a POST, so "" becomes a
            // GET and "{}" becomes a POST.
            HttpMethod method = (jsonBody != null && !jsonBody.isEmpty()) ? HttpMethod.POST : HttpMethod.GET;


            ResponseEntity<String> response = restTemplate.exchange(
                    url,
                    method,
                    entity,
                    String.class
            );


            // Check the response status code
            if (response.getStatusCode() != HttpStatus.OK) {
                // Raise an event with the failure reason
                eventEntryManagerService.raiseEvent("SUNNYHOME ONLINE DATASENDER: Error while calling API of sunnyhome.click: " + response.getBody(), EventEntry.EventType.ERROR);
                // Callers must treat null as a failure on both this path and the
                // HttpClientErrorException path.
                return null;
            }

            return response.getBody();
        } catch (HttpClientErrorException e) {

            NicePrinter.nicePrint("SUNNYHOME ONLINE DATASENDER: Error while calling API of sunnyhome.click: " + e.getMessage(), sunnyConfigurationService.getSetting("debug_mode"));

            return null;
        }


    }

}
