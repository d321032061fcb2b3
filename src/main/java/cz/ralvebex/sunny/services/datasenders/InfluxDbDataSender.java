package cz.ralvebex.sunny.services.datasenders;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Writes data to an InfluxDB 2 server through its HTTP write API, one line protocol line per entry
 * with a numeric value: the data key is the measurement and the value the field "value", stamped
 * with the entry's freshness in ms. Nothing is sent while the setting influxdb_url is empty.
 */
@Service
public class InfluxDbDataSender implements RemoteDataSender {

    private final SunnyConfigurationService sunnyConfigurationService;
    private final EventEntryManagerService eventEntryManagerService;
    private final RestTemplate restTemplate;

    public InfluxDbDataSender(SunnyConfigurationService sunnyConfigurationService, EventEntryManagerService eventEntryManagerService) {
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.eventEntryManagerService = eventEntryManagerService;
        SimpleClientHttpRequestFactory clientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        clientHttpRequestFactory.setConnectTimeout(5000);
        clientHttpRequestFactory.setReadTimeout(5000);
        this.restTemplate = new RestTemplate(clientHttpRequestFactory);
    }

    @Override
    public void sendData(InfoData data) {
        // List.of is immutable and not an ArrayList, so it is copied to match the batch signature.
        sendMultipleData(new ArrayList<>(List.of(data)));
    }

    @Override
    public void sendMultipleData(ArrayList<InfoData> dataQueue) {
        // The setting is read on every send, so a changed URL applies to the next batch.
        String url = sunnyConfigurationService.getSetting("influxdb_url");
        if (url == null || url.isEmpty()) {
            return;
        }

        StringBuilder body = new StringBuilder();
        for (InfoData infoData : dataQueue) {
            String line = toLineProtocol(infoData);
            if (line != null) {
                body.append(line).append('\n');
            }
        }
        // A batch without any numeric value posts nothing.
        if (body.isEmpty()) {
            return;
        }

        // A trailing slash is cut off so the path does not get a double slash; precision=ms
        // matches the millisecond timestamps from toLineProtocol.
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(new MediaType(MediaType.TEXT_PLAIN, StandardCharsets.UTF_8));
            headers.set(HttpHeaders.AUTHORIZATION, "Token " + sunnyConfigurationService.getSetting("influxdb_apitoken"));
            HttpEntity<String> entity = new HttpEntity<>(body.toString(), headers);
            // org and bucket go in as URI variables, so they are encoded.
            restTemplate.exchange((url.endsWith("/") ? url.substring(0, url.length() - 1) : url) + "/api/v2/write?org={org}&bucket={bucket}&precision=ms",
                    HttpMethod.POST, entity, String.class,
                    sunnyConfigurationService.getSetting("influxdb_org"), sunnyConfigurationService.getSetting("influxdb_bucket"));
        } catch (Exception e) {
            // Failures are reported as events and not rethrown, so the caller's save still
            // completes.
            eventEntryManagerService.raiseEvent("INFLUXDB DATASENDER: Error while writing data to InfluxDB: " + e.getMessage(), EventEntry.EventType.ERROR, 60);
            NicePrinter.nicePrint("INFLUXDB DATASENDER: Error while writing data to InfluxDB: " + e.getMessage(), sunnyConfigurationService.getSetting("debug_mode"));
        }
    }

    /**
     * For example solax_acpower = "2450.0" gives "solax_acpower value=2450.0 1700000000000"; a
     * non-numeric value gives null. Commas and spaces in the key are escaped.
     */
    static String toLineProtocol(InfoData infoData) {
        float value;
        try {
            value = infoData.floatValue();
        } catch (Exception e) {
            return null;
        }
        // NaN and infinities are dropped, since line protocol has no form for them.
        if (!Float.isFinite(value)) {
            return null;
        }
        // Escaping keeps a space or comma in a key from splitting the measurement off from the
        // field set.
        String measurement = infoData.getDataKey().replace(",", "\\,").replace(" ", "\\ ");
        // Plain decimal, as Float.toString would write 1.2345678E7 for large totals.
        String line = measurement + " value=" + new BigDecimal(Float.toString(value)).toPlainString();
        // Without a freshness time the line has no timestamp, and the server stamps it on arrival.
        if (infoData.getDataFreshness() != null) {
            line += " " + infoData.getDataFreshness().getTime();
        }
        return line;
    }
}
