/*
 * Checks once an hour whether news has been published since the user last read it. It compares the
 * last_read_time setting with a timestamp fetched from the news server, then sets the news_read
 * setting to "True" or "False". Unlike the other collectors, it does not extend the collector base
 * class and writes to the configuration instead of to info data. The request uses the injected
 * RestTemplate and carries a bearer token when one is configured. Any failure is only printed, and
 * news_read is left as it was.
 */
package cz.ralvebex.sunny.services.collectors.otherinfocollectors;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.services.SunnyConfigurationService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class NewsReadCollector {

    private final SunnyConfigurationService sunnyConfigurationService;
    private final RestTemplate restTemplate;
    /**
     * Built once in the constructor by appending a fixed path to the sunnyhomeonline.url property.
     */
    private final String latestNewsTimestampUrl;

    public NewsReadCollector(SunnyConfigurationService sunnyConfigurationService,
                             RestTemplate restTemplate,
                             @Value("${sunnyhomeonline.url}") String sunnyHomeOnlineUrl) {
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.restTemplate = restTemplate;
        this.latestNewsTimestampUrl = sunnyHomeOnlineUrl + "/news/news/latest/timestamp";
    }

    /**
     * 3600 * 1000 ms is one hour, counted from the end of the previous run.
     */
    @Scheduled(fixedDelay = 3600*1000)
    public void allNewsRead() {

        // Check if Latest time latest news was added is after the last time news were read

        // Get last time news were read from sunnyhome configuration
        NicePrinter.nicePrint("SUNNYHOME NEWSREAD GETTER: Fetching last read time from configuration", sunnyConfigurationService.getSetting("debug_mode"));
        String lastReadTimeStr = sunnyConfigurationService.getSetting("last_read_time");

        // A missing or empty setting is replaced with a fixed timestamp, so the parse below always
        // has input.
        if (lastReadTimeStr == null || lastReadTimeStr.isEmpty()) {
            lastReadTimeStr = "2024-02-26T20:07:59";
        }

        NicePrinter.nicePrint("SUNNYHOME NEWSREAD GETTER: Last read time: " + lastReadTimeStr, sunnyConfigurationService.getSetting("debug_mode"));

        try {
            // ISO_DATE_TIME also accepts a trailing offset or zone, which LocalDateTime drops, so
            // the comparison is between wall-clock times only.
            LocalDateTime lastReadTime = LocalDateTime.parse(lastReadTimeStr, DateTimeFormatter.ISO_DATE_TIME);

            // Get timestamp of latest news added to the news server
            String token = sunnyConfigurationService.getSetting("sunnyhome_click_token");
            HttpHeaders headers = new HttpHeaders();
            headers.setAccept(List.of(MediaType.APPLICATION_JSON)); // Přidání hlavičky Accept

            // Without a non-blank token, the request is sent with no Authorization header.
            if (token != null && !token.isBlank()) {
                headers.setBearerAuth(token);
            }

            HttpEntity<Void> entity = new HttpEntity<>(headers);
            ResponseEntity<String> response = restTemplate.exchange(latestNewsTimestampUrl, HttpMethod.GET, entity, String.class);

            ObjectMapper objectMapper = new ObjectMapper();
            // The body must be a JSON object. If "latest_timestamp" is absent, the value is null
            // and the parse below throws, ending in the catch.
            Map<String, String> responseMap = objectMapper.readValue(response.getBody(), new TypeReference<Map<String, String>>() {});
            String latestTimestampStr = responseMap.get("latest_timestamp");

            NicePrinter.nicePrint("SUNNYHOME NEWSREAD GETTER: Latest news added time from news-server.example: " + latestTimestampStr, sunnyConfigurationService.getSetting("debug_mode"));

            LocalDateTime latestNewsTime = LocalDateTime.parse(latestTimestampStr, DateTimeFormatter.ISO_DATE_TIME);

            // isAfter is strict: a news timestamp equal to the last read time counts as read.
            if (latestNewsTime.isAfter(lastReadTime)) {
                // Latest news added is after the last time news were read
                NicePrinter.nicePrint("SUNNYHOME NEWSREAD GETTER: News read flag set to false", sunnyConfigurationService.getSetting("debug_mode"));
                // The flag is stored as the capitalized strings "False" and "True".
                sunnyConfigurationService.saveSetting("news_read", "False");
            } else {
                // Latest news added is not after the last time news were read
                NicePrinter.nicePrint("SUNNYHOME NEWSREAD GETTER: News read flag set to true", sunnyConfigurationService.getSetting("debug_mode"));
                sunnyConfigurationService.saveSetting("news_read", "True");
            }

        } catch (Exception e) {
            // Network, parsing and missing-key errors all land here, and news_read keeps its
            // previous value.
            NicePrinter.nicePrint("SUNNYHOME NEWSREAD GETTER: Error while getting last news added time from news-server.example: " + e.getMessage(), sunnyConfigurationService.getSetting("debug_mode"));
        }
    }
}
