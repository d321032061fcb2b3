package cz.ralvebex.sunny.services;

import com.sun.net.httpserver.HttpServer;
import cz.ralvebex.sunny.RecordingHttpServer;
import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.DeviceSetting;
import cz.ralvebex.sunny.domain.EmailNotification;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.repositories.DeviceSettingRepository;
import cz.ralvebex.sunny.repositories.NotificationRepository;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.assertj.core.api.Assertions.assertThat;

class NotificationServiceManagerTest extends SunnyContextTest {

    @Autowired
    NotificationServiceManager notificationServiceManager;
    @Autowired
    NotificationRepository notificationRepository;
    @Autowired
    DeviceSettingRepository deviceSettingRepository;
    @Autowired
    InfoDataManagerService infoDataManagerService;
    @Autowired
    SunnyConfigurationService sunnyConfigurationService;

    @Test
    void notificationWhoseConditionHoldsIsMailedOnceThroughTheCloud() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        // Each recorded call holds the method, the path, the bearer token and the body, in the
        // format the assertion below expects.
        HttpServer server = RecordingHttpServer.start(calls, null);
        List<String> keys = List.of("sunnyhome_click_user", "sunnyhome_click_token", "sunnyhome_click_email");
        // The current cloud settings are kept and restored in the finally block, with null stored
        // as "".
        List<String> saved = keys.stream().map(sunnyConfigurationService::getSetting).toList();
        DeviceSetting condition = new DeviceSetting();
        condition.setActive(true);
        // The condition also holds in away mode, with a window from midnight to 23:59.
        condition.setActiveInAwayMode(true);
        condition.setTimeWindowFrom(LocalTime.MIDNIGHT);
        condition.setTimeWindowTo(LocalTime.of(23, 59));
        condition = deviceSettingRepository.save(condition);
        EmailNotification notification = new EmailNotification();
        notification.setNotificationName("Cloud mail");
        notification.setEmailSubject("Cloud mail subject");
        // The placeholder is filled from info data, so the body becomes "Power is 777 W".
        notification.setEmailBody("Power is {{cloudtest_power}} W");
        notification.setNotificationDelay(60);
        notification.setEnabled(true);
        // The last send was two hours ago, past the 60 delay, so the first pass may send.
        notification.setLastSent(LocalDateTime.now().minusHours(2));
        notification.setNotificationConditions(Set.of(condition));
        notification = notificationRepository.save(notification);
        try {
            // The cloud URL field is pointed at the local recording server.
            ReflectionTestUtils.setField(notificationServiceManager, "sunnyHomeOnlineUrl", "http://127.0.0.1:" + server.getAddress().getPort());
            sunnyConfigurationService.saveSetting("sunnyhome_click_user", "alice");
            sunnyConfigurationService.saveSetting("sunnyhome_click_token", "secret");
            sunnyConfigurationService.saveSetting("sunnyhome_click_email", "alice@mail.test");
            infoDataManagerService.save(new InfoData("cloudtest_power", "777", "W", 3600), false);

            notificationServiceManager.automateNotifications();
            // The second pass is still within the delay after the first send, so singleElement
            // requires exactly one mail.
            notificationServiceManager.automateNotifications();

            assertThat(calls).filteredOn(c -> c.contains("Cloud mail subject")).singleElement().asString()
                    .startsWith("POST /emails/alice/send_email Bearer secret ")
                    .contains("\"email\":\"alice@mail.test\"", "\"body\":\"Power is 777 W\"");
            // The notification stays marked active after sending.
            assertThat(notificationRepository.findById(notification.getId()).orElseThrow().isNotificationActive()).isTrue();
        } finally {
            for (int i = 0; i < keys.size(); i++) {
                sunnyConfigurationService.saveSetting(keys.get(i), saved.get(i) == null ? "" : saved.get(i));
            }
            infoDataManagerService.deleteByDataKey("cloudtest_power");
            // The notification is deleted before the condition it references.
            notificationRepository.delete(notification);
            deviceSettingRepository.delete(condition);
            server.stop(0);
        }
    }
}
