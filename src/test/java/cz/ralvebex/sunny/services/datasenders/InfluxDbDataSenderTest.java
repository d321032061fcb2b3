package cz.ralvebex.sunny.services.datasenders;

import com.sun.net.httpserver.HttpServer;
import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import cz.ralvebex.sunny.services.collectors.otherinfocollectors.LocalIpCollector;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.assertj.core.api.Assertions.assertThat;

class InfluxDbDataSenderTest extends SunnyContextTest {

    @Autowired
    LocalIpCollector collector;
    @Autowired
    SunnyConfigurationService sunnyConfigurationService;

    @Test
    void dataFlaggedForRemoteIsWrittenToInfluxDbAndNothingWhileTheUrlIsEmpty() throws Exception {
        // Copy-on-write list, because the server thread adds entries while the test thread reads
        // them.
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port. Each write is recorded as query, Authorization
        // header and body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v2/write", exchange -> {
            requests.add(exchange.getRequestURI().getQuery() + "|" + exchange.getRequestHeaders().getFirst("Authorization")
                    + "|" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            sunnyConfigurationService.saveSetting("influxdb_url", "http://127.0.0.1:" + server.getAddress().getPort());
            sunnyConfigurationService.saveSetting("influxdb_org", "home");
            sunnyConfigurationService.saveSetting("influxdb_bucket", "FVE");
            sunnyConfigurationService.saveSetting("influxdb_apitoken", "tok");
            InfoData power = new InfoData("influx_test_power", "-1234.5", "W", 60);

            collector.saveinfodata(power, true);
            collector.saveinfodata(new InfoData("influx_test_text", "on", "", 60), true);
            // Only the numeric value flagged for remote produces a request. The flagged text value
            // and the unflagged one send nothing.
            collector.saveinfodata(new InfoData("influx_test_unflagged", "1", "", 60));

            // Measurement, value field, then the freshness time in milliseconds, matching
            // precision=ms in the query.
            assertThat(requests).containsExactly("org=home&bucket=FVE&precision=ms|Token tok|influx_test_power value=-1234.5 "
                    + power.getDataFreshness().getTime() + "\n");

            // An empty URL turns sending off, so the count stays at one.
            sunnyConfigurationService.saveSetting("influxdb_url", "");
            collector.saveinfodata(new InfoData("influx_test_power", "1", "W", 60), true);
            assertThat(requests).hasSize(1);
        } finally {
            // Reset even when an assertion fails, so later tests in the shared context do not
            // write to a stopped server.
            sunnyConfigurationService.saveSetting("influxdb_url", "");
            server.stop(0);
        }
    }
}
