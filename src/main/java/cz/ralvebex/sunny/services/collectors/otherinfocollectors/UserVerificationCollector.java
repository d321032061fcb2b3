/*
 * Periodically asks a remote service whether the configured user and token are valid, and stores
 * the answer as the "user_verified" setting. The scheduled method reads the user and token from
 * SunnyConfigurationService and sends GET {url}/users/{user}/verify_user with the token as bearer
 * auth. It then writes "True" or "False" back through the same service. Each log line goes through
 * NicePrinter along with the current "debug_mode" setting.
 */
package cz.ralvebex.sunny.services.collectors.otherinfocollectors;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.services.SunnyConfigurationService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Service
public class UserVerificationCollector {

    private final RestTemplate restTemplate;
    private final String sunnyHomeOnlineUrl;

    public UserVerificationCollector(
            SunnyConfigurationService sunnyConfigurationService,
            RestTemplate restTemplate,
            @Value("${sunnyhomeonline.url}") String sunnyHomeOnlineUrl) {
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.restTemplate = restTemplate;
        this.sunnyHomeOnlineUrl = sunnyHomeOnlineUrl;
    }

    private final SunnyConfigurationService sunnyConfigurationService;

    /**
     * Runs again 600000 ms (ten minutes) after the previous run finishes, so runs never overlap.
     */
    @Scheduled(fixedDelay = 600000)
    public void userVerification() {
        try {
            String currentUser = sunnyConfigurationService.getSetting("sunnyhome_click_user");
            // The URL is built before the null check, so a null user becomes the text "null" here,
            // but the check below returns before the URL is used.
            String finalUrl = sunnyHomeOnlineUrl + "/users/" + currentUser + "/verify_user";
            String token = sunnyConfigurationService.getSetting("sunnyhome_click_token");
            // If either credential is missing or empty, the flag is set to "False" without any
            // network call.
            if (currentUser == null || token == null
                    || currentUser.isEmpty() || token.isEmpty()) {
                sunnyConfigurationService.saveSetting("user_verified", "False");
                NicePrinter.nicePrint("USER VERIFICATION: flag set to false",
                        sunnyConfigurationService.getSetting("debug_mode"));
                return;
            }
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.setBearerAuth(token);
            // The request carries only headers and no body, since it is a GET.
            HttpEntity<String> entity = new HttpEntity<>(headers);

            ResponseEntity<String> response =
                    restTemplate.exchange(finalUrl, HttpMethod.GET, entity, String.class);
            // Only exactly 200 sets the flag to "True"; any other status, whether RestTemplate
            // returns it or throws it, stores "False".
            if (response.getStatusCode() != HttpStatusCode.valueOf(200)) {
                NicePrinter.nicePrint("USER VERIFICATION: flag set to false",
                        sunnyConfigurationService.getSetting("debug_mode"));
                sunnyConfigurationService.saveSetting("user_verified", "False");
            } else {
                NicePrinter.nicePrint("USER VERIFICATION: flag set to true",
                        sunnyConfigurationService.getSetting("debug_mode"));
                sunnyConfigurationService.saveSetting("user_verified", "True");
            }
        } catch (HttpStatusCodeException e) {
            NicePrinter.nicePrint("USER VERIFICATION: flag set to false",
                    sunnyConfigurationService.getSetting("debug_mode"));
            sunnyConfigurationService.saveSetting("user_verified", "False");
        } catch (Exception e) {
            NicePrinter.nicePrint("USER VERIFICATION: Error verifying SunnyHome.Click user: " + e.getMessage(),
                    sunnyConfigurationService.getSetting("debug_mode"));
        }
    }
}
