package cz.ralvebex.sunny.services.collectors;

import com.sun.net.httpserver.HttpServer;
import cz.ralvebex.sunny.RecordingHttpServer;
import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import cz.ralvebex.sunny.services.click.ClickAPIService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.assertj.core.api.Assertions.assertThat;

class CommunitySharingCollectorTest extends SunnyContextTest {

    @Autowired
    CommunitySharingCollector collector;
    @Autowired
    ClickAPIService clickAPIService;
    @Autowired
    InfoDataManagerService infoDataManagerService;
    @Autowired
    SunnyConfigurationService sunnyConfigurationService;

    /**
     * Kept as Object because it is read and written back by reflection.
     */
    private Object url;
    private String user;
    private String token;
    private String collectUsers;

    /**
     * The tests overwrite the stored endpoint, credentials and user list; these copies are written
     * back after each test.
     */
    @BeforeEach
    void keepSettings() {
        url = ReflectionTestUtils.getField(clickAPIService, "sunnyHomeOnlineUrlConfig");
        user = sunnyConfigurationService.getSetting("sunnyhome_click_user");
        token = sunnyConfigurationService.getSetting("sunnyhome_click_token");
        collectUsers = sunnyConfigurationService.getSetting("sunnyhome_click_collect_users");
    }

    @AfterEach
    void restoreSettings() {
        ReflectionTestUtils.setField(clickAPIService, "sunnyHomeOnlineUrlConfig", url);
        // A setting that was unset before the test is restored as "" rather than left absent.
        sunnyConfigurationService.saveSetting("sunnyhome_click_user", user == null ? "" : user);
        sunnyConfigurationService.saveSetting("sunnyhome_click_token", token == null ? "" : token);
        sunnyConfigurationService.saveSetting("sunnyhome_click_collect_users", collectUsers == null ? "" : collectUsers);
        // The key that the tests' collected value is stored under.
        infoDataManagerService.deleteByDataKey("bob_solax_acpower");
    }

    @Test
    void storesEachSharedValueUnderTheCollectedUsersName() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        // The server returns one shared value and records each call as the line asserted below.
        HttpServer server = RecordingHttpServer.start(calls, "[{\"dataKey\":\"solax_acpower\",\"dataValue\":\"1234\",\"units\":\"W\"}]");
        try {
            ReflectionTestUtils.setField(clickAPIService, "sunnyHomeOnlineUrlConfig", "http://127.0.0.1:" + server.getAddress().getPort());
            sunnyConfigurationService.saveSetting("sunnyhome_click_user", "alice");
            sunnyConfigurationService.saveSetting("sunnyhome_click_token", "secret");
            // The spaces are trimmed: the path and the stored key both use "bob".
            sunnyConfigurationService.saveSetting("sunnyhome_click_collect_users", " bob ");

            collector.collectData();

            // The path carries the own user, then the collected user; the token goes with the
            // call.
            assertThat(calls).containsExactly("GET /data/alice/get_all_data/bob Bearer secret");
            // Stored as the collected user's name, an underscore and the shared data key.
            assertThat(infoDataManagerService.findByDataKey("bob_solax_acpower"))
                    .extracting("dataValue", "units").containsExactly("1234", "W");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void anInterruptDuringTheRunKeepsTheFlagAndWhatWasCollected() throws Exception {
        Thread caller = Thread.currentThread();
        byte[] answer = "[{\"dataKey\":\"solax_acpower\",\"dataValue\":\"1234\",\"units\":\"W\"}]".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // e.g. the application shutting down while the collector waits for the cloud
            caller.interrupt();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            ReflectionTestUtils.setField(clickAPIService, "sunnyHomeOnlineUrlConfig", "http://127.0.0.1:" + server.getAddress().getPort());
            sunnyConfigurationService.saveSetting("sunnyhome_click_user", "alice");
            sunnyConfigurationService.saveSetting("sunnyhome_click_token", "secret");
            sunnyConfigurationService.saveSetting("sunnyhome_click_collect_users", "bob");

            // The interrupt does not drop the answer: the value is still returned and stored.
            assertThat(collector.collectData()).containsKey("bob_solax_acpower");
            // Thread.interrupted both reports the flag and clears it.
            assertThat(Thread.interrupted()).isTrue();
            assertThat(infoDataManagerService.findByDataKey("bob_solax_acpower").getDataValue()).isEqualTo("1234");
        } finally {
            // Clears the flag even when an assertion failed first, so it does not carry over to
            // later tests on this thread.
            Thread.interrupted();
            server.stop(0);
        }
    }
}
