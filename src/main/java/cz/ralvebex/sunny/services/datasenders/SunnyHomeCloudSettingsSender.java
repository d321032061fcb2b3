/*
 * Every 60 seconds, posts the inverter settings recently stored as InfoData to the sunnyhome.cloud
 * save_inverter_settings endpoint. Each run first checks that the sunnyhome_click user and token
 * are configured. It then has settingsToSend keep only whitelisted keys fresher than
 * MAX_SETTING_AGE_MS and sends that list as a JSON array with bearer authentication. The class
 * builds its own RestTemplate with five-second timeouts, and any failure becomes an ERROR event
 * plus a debug print instead of escaping the scheduled task.
 */
package cz.ralvebex.sunny.services.datasenders;

import com.google.gson.Gson;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Service
public class SunnyHomeCloudSettingsSender {

    /**
     * Whitelist of data keys that count as inverter settings; settingsToSend matches them by
     * exact, case-sensitive string equality.
     */
    static final List<String> SETTINGS_KEYS = List.of(
            "inverter_workmode",
            "manual_mode",
            "self_use_discharge_min_soc",
            "self_use_night_charge_enable",
            "self_use_night_charge_upper_soc",
            "selfuse_mode_backup_enabled",
            "selfuse_backup_soc",
            "feedin_discharge_min_soc",
            "feedin_night_charge_upper_soc",
            "backup_discharge_min_soc",
            "backup_night_charge_upper_soc",
            "charge_period1_start_hour",
            "charge_period1_start_minute",
            "charge_period1_end_hour",
            "charge_period1_end_minute",
            "discharge_period1_start_hour",
            "discharge_period1_start_minute",
            "discharge_period1_end_hour",
            "discharge_period1_end_minute",
            "set_charge_discharge_period2_enable",
            "charge_period2_start_hour",
            "charge_period2_start_minute",
            "charge_period2_end_hour",
            "charge_period2_end_minute",
            "discharge_period2_start_hour",
            "discharge_period2_start_minute",
            "discharge_period2_end_hour",
            "discharge_period2_end_minute",
            "solax_export_control_user_limit",
            "battery_charge_max_current",
            "battery_discharge_max_current",
            "battery_charge_max_soc",
            "offgrid_min_soc",
            "peak_shaving_charge_from_grid_enabled",
            "peak_shaving_max_soc",
            "peak_shaving_reserved_soc"
    );

    /**
     * 120000 ms, twice the scheduling delay, so a value refreshed 90 s ago is still sent and one
     * refreshed 130 s ago is dropped.
     */
    static final long MAX_SETTING_AGE_MS = 2 * 60_000L;

    private final InfoDataManagerService infoDataManagerService;
    private final SunnyConfigurationService sunnyConfigurationService;
    private final EventEntryManagerService eventEntryManagerService;
    private final RestTemplate restTemplate;

    @Value("${sunnyhomecloud.url}")
    private String sunnyHomeCloudUrl;

    public SunnyHomeCloudSettingsSender(InfoDataManagerService infoDataManagerService,
                                        SunnyConfigurationService sunnyConfigurationService,
                                        EventEntryManagerService eventEntryManagerService) {
        this.infoDataManagerService = infoDataManagerService;
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.eventEntryManagerService = eventEntryManagerService;
        // This sender uses its own client instead of an injected one, so its timeouts apply only
        // here.
        SimpleClientHttpRequestFactory clientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        // Five-second connect and read limits make a stalled server end the run with an exception
        // that is caught below. Because the schedule uses a fixed delay, a hung call would
        // otherwise hold back every later run.
        clientHttpRequestFactory.setConnectTimeout(5000);
        clientHttpRequestFactory.setReadTimeout(5000);
        this.restTemplate = new RestTemplate(clientHttpRequestFactory);
    }

    /**
     * With fixedDelay, the next run starts 60 s after the previous run finishes, so runs never
     * overlap.
     */
    @Scheduled(fixedDelay = 60_000)
    public void sendSettings() {
        try {
            String user = sunnyConfigurationService.getSetting("sunnyhome_click_user");
            String token = sunnyConfigurationService.getSetting("sunnyhome_click_token");
            // Missing credentials end the run silently, without raising an event.
            if (user == null || user.isEmpty() || token == null || token.isEmpty()) {
                return;
            }

            List<InfoData> settings = settingsToSend(infoDataManagerService.findAll());
            // When nothing is fresh, no request is made, so the cloud is never sent an empty
            // array.
            if (settings.isEmpty()) {
                return;
            }

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.setBearerAuth(token);
            HttpEntity<String> entity = new HttpEntity<>(new Gson().toJson(settings), headers);
            // The user name is placed in the path unchanged, so user "abc" posts to
            // {sunnyhomecloud.url}/data/abc/save_inverter_settings. The response body is ignored,
            // and the default error handler of this RestTemplate throws on 4xx and 5xx responses.
            restTemplate.exchange(sunnyHomeCloudUrl + "/data/" + user + "/save_inverter_settings",
                    HttpMethod.POST, entity, String.class);
        } catch (Exception e) {
            // The event gets only a short reason, such as "HTTP 401" for a status error or the
            // exception class name such as ResourceAccessException for a timeout. The full message
            // goes only to the debug print.
            String reason = e instanceof HttpStatusCodeException status
                    ? "HTTP " + status.getStatusCode().value()
                    : e.getClass().getSimpleName();
            eventEntryManagerService.raiseEvent("SUNNYHOME CLOUD SETTINGS SENDER: Error while sending inverter settings to sunnyhome.cloud: " + reason,
                    EventEntry.EventType.ERROR, 60);
            NicePrinter.nicePrint("SUNNYHOME CLOUD SETTINGS SENDER: Error while sending inverter settings: " + e.getMessage(),
                    sunnyConfigurationService.getSetting("debug_mode"));
        }
    }

    /**
     * The cutoff is computed once per call, and after() is strict, so a value exactly 120000 ms
     * old is excluded. Entries with a null freshness are skipped, input order is kept, and several
     * entries with the same key are all returned.
     */
    static List<InfoData> settingsToSend(Iterable<InfoData> allInfoData) {
        Date oldest = new Date(System.currentTimeMillis() - MAX_SETTING_AGE_MS);
        List<InfoData> settings = new ArrayList<>();
        for (InfoData infoData : allInfoData) {
            if (SETTINGS_KEYS.contains(infoData.getDataKey())
                    && infoData.getDataFreshness() != null
                    && infoData.getDataFreshness().after(oldest)) {
                settings.add(infoData);
            }
        }
        return settings;
    }
}
