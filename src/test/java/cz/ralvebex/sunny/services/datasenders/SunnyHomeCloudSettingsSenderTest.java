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

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.assertj.core.api.Assertions.assertThat;

class SunnyHomeCloudSettingsSenderTest extends SunnyContextTest {

    @Autowired
    SunnyHomeCloudSettingsSender sender;
    @Autowired
    InfoDataManagerService infoDataManagerService;
    @Autowired
    SunnyConfigurationService sunnyConfigurationService;

    @Test
    void sendsOnlyTheInverterSettingsUpdatedInTheLastTwoMinutes() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        HttpServer server = RecordingHttpServer.start(calls, null);
        // The current credentials are read first so the finally block can put them back.
        String user = sunnyConfigurationService.getSetting("sunnyhome_click_user");
        String token = sunnyConfigurationService.getSetting("sunnyhome_click_token");
        try {
            ReflectionTestUtils.setField(sender, "sunnyHomeCloudUrl", "http://127.0.0.1:" + server.getAddress().getPort());
            sunnyConfigurationService.saveSetting("sunnyhome_click_user", "alice");
            sunnyConfigurationService.saveSetting("sunnyhome_click_token", "secret");
            // A known inverter setting, saved just now, so it falls inside the two-minute window.
            infoDataManagerService.save(new InfoData("manual_mode", "fresh-manual-7", "", 3600), false);
            InfoData stale = new InfoData("peak_shaving_max_soc", "stale-soc-93", "%", 3600);
            // Ten minutes old, outside the two-minute window, so its value must not be sent.
            stale.setDataFreshness(new Date(System.currentTimeMillis() - 10 * 60_000L));
            infoDataManagerService.save(stale, false);
            // Fresh, but not an inverter setting, so it is filtered out as well.
            infoDataManagerService.save(new InfoData("cloudtest_not_a_setting", "other-value-5", "", 3600), false);

            sender.sendSettings();

            // All fresh settings go in one POST, not one request per setting.
            assertThat(calls).hasSize(1);
            assertThat(calls.get(0)).startsWith("POST /data/alice/save_inverter_settings Bearer secret ")
                    .contains("manual_mode", "fresh-manual-7")
                    .doesNotContain("stale-soc-93", "other-value-5");
        } finally {
            // A setting that had no value is written back as an empty string.
            sunnyConfigurationService.saveSetting("sunnyhome_click_user", user == null ? "" : user);
            sunnyConfigurationService.saveSetting("sunnyhome_click_token", token == null ? "" : token);
            infoDataManagerService.deleteByDataKey("manual_mode");
            infoDataManagerService.deleteByDataKey("peak_shaving_max_soc");
            infoDataManagerService.deleteByDataKey("cloudtest_not_a_setting");
            server.stop(0);
        }
    }
}
