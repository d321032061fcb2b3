package cz.ralvebex.sunny.services.datasenders;

import com.sun.net.httpserver.HttpServer;
import cz.ralvebex.sunny.RecordingHttpServer;
import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.assertj.core.api.Assertions.assertThat;

class SunnyHomeOnlineDataSenderTest extends SunnyContextTest {

    @Autowired
    SunnyHomeOnlineDataSender sender;
    @Autowired
    InfoDataManagerService infoDataManagerService;
    @Autowired
    SunnyConfigurationService sunnyConfigurationService;

    @Test
    void uploadsTheSpotEarningsAndSavingsTheCollectorsStore() throws Exception {
        // AtomicReference, because the handler runs on the server thread.
        AtomicReference<String> body = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only the save_data path is served, and it keeps the last body it received.
        server.createContext("/data/alice/save_data", exchange -> {
            body.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            ReflectionTestUtils.setField(sender, "sunnyHomeOnlineUrl", "http://127.0.0.1:" + server.getAddress().getPort());
            sunnyConfigurationService.saveSetting("sunnyhome_click_user", "alice");
            sunnyConfigurationService.saveSetting("sunnyhome_click_token", "secret");
            // Stored the way the spot collectors store them; the sender has to pick them up from
            // the store itself.
            infoDataManagerService.save(new InfoData("spot_earnings_today_local_currency", "12.5", "CZK", 3600), false);
            infoDataManagerService.save(new InfoData("spot_savings_today", "7.25", "CZK", 3600), false);

            // With an empty list, everything in the body comes from what the sender reads from the
            // store.
            sender.SendSunnyHomeData(List.of());

            assertThat(body.get()).contains("spot_earnings_today_local_currency", "12.5", "spot_savings_today", "7.25");
        } finally {
            // Cleared to empty rather than restored, so no credentials are left behind for later
            // tests.
            sunnyConfigurationService.saveSetting("sunnyhome_click_user", "");
            sunnyConfigurationService.saveSetting("sunnyhome_click_token", "");
            server.stop(0);
        }
    }

    @Test
    void sendsEachSettingOnce() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        HttpServer server = RecordingHttpServer.start(calls, null);
        try {
            ReflectionTestUtils.setField(sender, "sunnyHomeOnlineUrl", "http://127.0.0.1:" + server.getAddress().getPort());
            sunnyConfigurationService.saveSetting("sunnyhome_click_user", "alice");
            sunnyConfigurationService.saveSetting("sunnyhome_click_token", "secret");

            sender.SendSunnyHomeData(List.of());

            // Splitting on the quoted key with limit -1 gives one part more than it has
            // occurrences, so 2 parts means the key appears exactly once.
            assertThat(calls).singleElement().satisfies(call -> assertThat(call.split("\"spot_prices_buy\"", -1)).hasSize(2));
        } finally {
            sunnyConfigurationService.saveSetting("sunnyhome_click_user", "");
            sunnyConfigurationService.saveSetting("sunnyhome_click_token", "");
            server.stop(0);
        }
    }
}
