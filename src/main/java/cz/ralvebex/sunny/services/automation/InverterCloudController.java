/*
 * Sends one register write for an inverter to the vendor cloud's parameter-setting endpoint as a
 * form post. It uses the token id from the inverter's local API connection details and the
 * inverter and Wi-Fi serial numbers held as info data. A write counts as done only when the
 * response body reports success; otherwise it is retried up to three times, with a ten-second
 * pause after each failure and a warning event for each one. unlockInverter builds on this by
 * writing register 0 with one value and, if that fails, a second one.
 */
package cz.ralvebex.sunny.services.automation;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.domain.inverter.LocalAPIDetails;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.InverterActionServiceManager;
import cz.ralvebex.sunny.services.SunnyConfigurationService;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service
public class InverterCloudController {

    private static final Logger log = LoggerFactory.getLogger(InverterCloudController.class);
    private final EventEntryManagerService eventEntryManagerService;
    private final SunnyConfigurationService sunnyConfigurationService;
    private final InfoDataManagerService infoDataManagerService;
    private final RestTemplate restTemplate;
    private final InverterActionServiceManager inverterActionServiceManager;

    public InverterCloudController(EventEntryManagerService eventEntryManagerService, RestTemplateBuilder restTemplateBuilder, SunnyConfigurationService sunnyConfigurationService, InfoDataManagerService infoDataManagerService, InverterActionServiceManager inverterActionServiceManager) {
        this.eventEntryManagerService = eventEntryManagerService;
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.infoDataManagerService = infoDataManagerService;
        // Each attempt can wait up to 15 s to connect and 15 s to read, on top of the pauses
        // between attempts.
        this.restTemplate = restTemplateBuilder.setConnectTimeout(Duration.ofSeconds(15)).setReadTimeout(Duration.ofSeconds(15)).build();
        this.inverterActionServiceManager = inverterActionServiceManager;
    }

    /**
     * Builds a form body that carries one register write as a JSON string plus the local password;
     * val is inserted as given, so it must arrive already formatted.
     */
    private static HttpEntity<MultiValueMap<String, String>> getMultiValueMapHttpEntity(int reg, String val, String localPassword) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("'X-Forwarded-For'", "'203.0.113.8'");
        MultiValueMap<String, String> postData = new LinkedMultiValueMap<>();
        postData.add("optType", "setReg");
        postData.add("pwd", localPassword);
        postData.add("data", "{\"num\":1,\"Data\":[{\"reg\":" + reg + ",\"val\":" + val + "}]}");
        return new HttpEntity<>(postData, headers);
    }

    public boolean sendInverterSettings(int reg, String val, boolean numeric, Inverter inverter) {
        // Called before any validation, so it runs even for calls that later return false without
        // sending.
        inverterActionServiceManager.countCheck(inverter);

        if (numeric) {
            // Normalises numeric input, for example "007" becomes "7"; a non-numeric value throws
            // NumberFormatException out of this method before any retry handling.
            val = String.valueOf(Integer.parseInt(val));
        } else {
            // Text values are single-quoted, for example abc becomes 'abc', to match the quoting
            // inside the Data field.
            val = "'" + val + "'";
        }

        String inverterSn;
        String wifiSn;
        // Stays empty for inverters that do not use the local API, so the check below rejects
        // those.
        String tokenId = "";

        if (inverter.getConnectionDetails().getCommunicationType() == Inverter.CommunicationType.LocalAPI) {
            tokenId = ((LocalAPIDetails) inverter.getConnectionDetails()).getTokenId();
        }

        if (tokenId == null || tokenId.isEmpty()) {
            eventEntryManagerService.raiseEvent("InverterCloudController: issue when getting inverter token id, cannot send action: " + tokenId, EventEntry.EventType.ERROR);
            log.warn("InverterCloudController: issue when getting inverter token id, cannot send action: {}", tokenId);
            return false;
        }

        try {
            // A missing info data entry makes getDataValue throw, which is caught below and turned
            // into a false result.
            inverterSn = infoDataManagerService.getInfoDataForInverter(inverter, "solax_inverter_serial_number").getDataValue();
            wifiSn = infoDataManagerService.getInfoDataForInverter(inverter, "solax_wifi_serial_number").getDataValue();
        } catch (Exception e) {
            eventEntryManagerService.raiseEvent("InverterCloudController: issue when getting inverter sn and wifi sn, cannot send action: " + e.getMessage(), EventEntry.EventType.ERROR);
            NicePrinter.nicePrint("InverterCloudController: issue when getting inverter sn and wifi sn, cannot send action: " + e.getMessage(), sunnyConfigurationService.getSetting("debug_mode"));
            return false;
        }
        if (inverterSn == null || wifiSn == null) {
            eventEntryManagerService.raiseEvent("InverterCloudController: inverterSn or wifiSn is null: " + inverterSn + ", " + wifiSn, EventEntry.EventType.ERROR);
            log.warn("InverterCloudController: inverterSn or wifiSn is null: {}, {}", inverterSn, wifiSn);
            return false; // Return false if serial numbers are null
        }
        MultiValueMap<String, String> postData = new LinkedMultiValueMap<>();
        postData.add("optType", "setReg");
        postData.add("num", "1");
        postData.add("sn", wifiSn);
        postData.add("inverterSn", inverterSn);
        postData.add("deviceType", "1");
        postData.add("tokenId", tokenId);
        // For register 0 and the quoted value 'abc', the field reads [{'reg':0,'val':'abc'}].
        postData.add("Data", "[{'reg':" + reg + ",'val':" + val + "}]");
        HttpHeaders headers = new HttpHeaders();
        HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(postData, headers);
        String url = "https://www.solaxcloud.com/proxy/settingnew/paramSet";
        // token is masked in debug output
        String printablePostData = postData.toString().replace(tokenId, "***");
        // The same request entity is reused for all three attempts.
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                NicePrinter.nicePrint("InverterCloudController - Attempt " + attempt + ": sending inverter cloud action to " + url + " with data: " + printablePostData, sunnyConfigurationService.getSetting("debug_mode"));
                ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
                if (response.getStatusCode().is2xxSuccessful()) {
                    NicePrinter.nicePrint("InverterCloudController - attempt " + attempt + ": response = " + response.getBody(), sunnyConfigurationService.getSetting("debug_mode"));
                    // A 2xx status alone is not enough; the body must also contain "success":true.
                    if (response.getBody() != null && response.getBody().contains("\"success\":true")) {
                        try {
                            Thread.sleep(5000); // wait some time before finishing
                        } catch (InterruptedException e) {
                            // The setting was accepted; only the wait is cut short.
                            Thread.currentThread().interrupt();
                        }
                        // Reports success even if the settle wait was interrupted.
                        return true; // Success
                    } else {
                        eventEntryManagerService.raiseEvent("InverterCloudController - attempt " + attempt + ": action failed, response: " + response.getBody(), EventEntry.EventType.WARNING);
                    }
                } else {
                    eventEntryManagerService.raiseEvent("InverterCloudController - attempt " + attempt + ": failed with status " + response.getStatusCode() + ", response: " + response.getBody(), EventEntry.EventType.WARNING);
                }
            } catch (Exception e) {
                eventEntryManagerService.raiseEvent("InverterCloudController - attempt " + attempt + ": exception occurred - " + e.getMessage(), EventEntry.EventType.WARNING);
                NicePrinter.nicePrint("InverterCloudController - exception on attempt " + attempt + ": " + e.getMessage(), sunnyConfigurationService.getSetting("debug_mode"));
            }
            // Wait 10 seconds after each failed attempt
            try {
                // Also runs after the third failure, so a call that fails every attempt waits a
                // further 10 s before returning false.
                Thread.sleep(10000);
            } catch (InterruptedException ignore) {
                // Once the interrupt flag is restored, each later Thread.sleep throws at once, so
                // the remaining attempts run without pauses.
                Thread.currentThread().interrupt();
            }
        }
        eventEntryManagerService.raiseEvent("InverterCloudController - failed to send inverter cloud action after 3 attempts.", EventEntry.EventType.ERROR);
        return false; // All attempts failed
    }

    /**
     * Tries the first value, then waits 1 s and tries the second only if the first failed; if both
     * fail it raises an error event and returns without the final pause. Each value is sent as
     * text, so it is wrapped in single quotes.
     */
    public void unlockInverter(Inverter inverter) throws InterruptedException {
        // Unlocks the inverter for setting changes, trying two unlock codes
        if (!sendInverterSettings(0, "2014", false, inverter)) {
            Thread.sleep(1000);
            if (!sendInverterSettings(0, "6868", false, inverter)) {
                eventEntryManagerService.raiseEvent("InverterCloudController: Unable to unlock the inverter for changes.", EventEntry.EventType.ERROR, 60);
                return;
            }
        }
        Thread.sleep(1000);
        NicePrinter.nicePrint("InverterCloudController: Inverter unlocked.", sunnyConfigurationService.getSetting("debug_mode"));
    }

}
