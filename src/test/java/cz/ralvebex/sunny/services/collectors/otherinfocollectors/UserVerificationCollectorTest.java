package cz.ralvebex.sunny.services.collectors.otherinfocollectors;

import com.sun.net.httpserver.HttpServer;
import cz.ralvebex.sunny.RecordingHttpServer;
import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.assertj.core.api.Assertions.assertThat;

class UserVerificationCollectorTest extends SunnyContextTest {

    @Autowired
    UserVerificationCollector collector;
    @Autowired
    SunnyConfigurationService sunnyConfigurationService;

    /**
     * Values saved before each test and restored after it, so later tests start from the earlier
     * settings.
     */
    private Object url;
    private String user;
    private String token;
    private String verified;

    @BeforeEach
    void keepSettings() {
        url = ReflectionTestUtils.getField(collector, "sunnyHomeOnlineUrl");
        user = sunnyConfigurationService.getSetting("sunnyhome_click_user");
        token = sunnyConfigurationService.getSetting("sunnyhome_click_token");
        verified = sunnyConfigurationService.getSetting("user_verified");
    }

    @AfterEach
    void restoreSettings() {
        ReflectionTestUtils.setField(collector, "sunnyHomeOnlineUrl", url);
        // A setting that was null is restored as an empty string.
        sunnyConfigurationService.saveSetting("sunnyhome_click_user", user == null ? "" : user);
        sunnyConfigurationService.saveSetting("sunnyhome_click_token", token == null ? "" : token);
        sunnyConfigurationService.saveSetting("user_verified", verified == null ? "" : verified);
    }

    @Test
    void verifiedOnlyWhenTheCloudAnswers200ForTheConfiguredUser() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        // No response body; this server answers with the default status, while the second test
        // asks for 401.
        HttpServer server = RecordingHttpServer.start(calls, null);
        try {
            ReflectionTestUtils.setField(collector, "sunnyHomeOnlineUrl", "http://127.0.0.1:" + server.getAddress().getPort());
            sunnyConfigurationService.saveSetting("sunnyhome_click_user", "alice");
            sunnyConfigurationService.saveSetting("sunnyhome_click_token", "secret");

            collector.userVerification();
            // The user name goes into the path, and the token is sent as a bearer token.
            assertThat(calls).containsExactly("GET /users/alice/verify_user Bearer secret");
            assertThat(sunnyConfigurationService.getSetting("user_verified")).isEqualTo("True");

            // With an empty user no request is made, and the user is marked not verified.
            sunnyConfigurationService.saveSetting("sunnyhome_click_user", "");
            collector.userVerification();
            assertThat(calls).hasSize(1);
            assertThat(sunnyConfigurationService.getSetting("user_verified")).isEqualTo("False");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aUserTheCloudRejectsIsNoLongerVerified() throws Exception {
        HttpServer server = RecordingHttpServer.start(new CopyOnWriteArrayList<>(), null, 401);
        try {
            ReflectionTestUtils.setField(collector, "sunnyHomeOnlineUrl", "http://127.0.0.1:" + server.getAddress().getPort());
            sunnyConfigurationService.saveSetting("sunnyhome_click_user", "alice");
            sunnyConfigurationService.saveSetting("sunnyhome_click_token", "revoked");
            // Starts verified, so the test shows that a 401 clears the flag.
            sunnyConfigurationService.saveSetting("user_verified", "True");

            collector.userVerification();

            assertThat(sunnyConfigurationService.getSetting("user_verified")).isEqualTo("False");
        } finally {
            server.stop(0);
        }
    }
}
