package cz.ralvebex.sunny.services.datasenders;

import com.sun.net.httpserver.HttpServer;
import cz.ralvebex.sunny.RecordingHttpServer;
import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.DailyRecord;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.repositories.DailyRecordRepository;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.assertj.core.api.Assertions.assertThat;

class SunnyHomeOnlineDailyRecordSenderTest extends SunnyContextTest {

    @Autowired
    SunnyHomeOnlineDailyRecordSender sender;
    @Autowired
    DailyRecordRepository dailyRecordRepository;
    @Autowired
    SunnyConfigurationService sunnyConfigurationService;
    @Autowired
    EventEntryManagerService eventEntryManagerService;

    private String user;
    private String token;

    /**
     * The credentials are shared with the rest of the context, so they are saved before each test
     * and restored after it.
     */
    @BeforeEach
    void keepSettings() {
        user = sunnyConfigurationService.getSetting("sunnyhome_click_user");
        token = sunnyConfigurationService.getSetting("sunnyhome_click_token");
    }

    @AfterEach
    void restoreSettings() {
        sunnyConfigurationService.saveSetting("sunnyhome_click_user", user == null ? "" : user);
        sunnyConfigurationService.saveSetting("sunnyhome_click_token", token == null ? "" : token);
    }

    @Test
    void uploadsOnlyTheRecordsFromTheCloudsLatestDateOn() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        // The fake cloud reports a latest date that lies between the two records below.
        HttpServer server = RecordingHttpServer.start(calls, "{\"latest_date\":\"2090-02-01\"}");
        DailyRecord older = dailyRecordRepository.save(record(LocalDate.of(2090, 1, 15), 111.5f));
        DailyRecord newer = dailyRecordRepository.save(record(LocalDate.of(2090, 3, 15), 222.5f));
        try {
            ReflectionTestUtils.setField(sender, "sunnyHomeOnlineUrl", "http://127.0.0.1:" + server.getAddress().getPort());
            sunnyConfigurationService.saveSetting("sunnyhome_click_user", "alice");
            sunnyConfigurationService.saveSetting("sunnyhome_click_token", "secret");

            sender.SendDailyRecords();

            // One GET for the latest date, then one POST. Only the March record is after
            // 2090-02-01, so the January one is never sent.
            assertThat(calls).hasSize(2);
            assertThat(calls.get(0)).startsWith("GET /data/alice/latest_daily_record_date Bearer secret");
            // 222.5 is exact as a float, so it appears unchanged in the JSON.
            assertThat(calls.get(1)).startsWith("POST /data/alice/save_daily_record Bearer secret ")
                    .contains("\"date\":\"2090-03-15\"", "\"panel_energy\":222.5", "\"user_id\":\"alice\"")
                    .doesNotContain("2090-01-15");
        } finally {
            // The records are deleted by entity so the shared database returns to its earlier
            // rows.
            dailyRecordRepository.deleteAll(List.of(older, newer));
            server.stop(0);
        }
    }

    @Test
    void aRefusedLatestDateCallRaisesAnErrorEvent() throws Exception {
        // Every call is answered with 401, so the latest-date query itself is refused.
        HttpServer server = RecordingHttpServer.start(new CopyOnWriteArrayList<>(), null, 401);
        try {
            ReflectionTestUtils.setField(sender, "sunnyHomeOnlineUrl", "http://127.0.0.1:" + server.getAddress().getPort());
            sunnyConfigurationService.saveSetting("sunnyhome_click_user", "alice");
            sunnyConfigurationService.saveSetting("sunnyhome_click_token", "wrong");
            // Counted first, because the event store may already hold errors from other tests.
            int errorsBefore = eventEntryManagerService.getAllEventsOfType(EventEntry.EventType.ERROR).size();

            sender.SendDailyRecords();

            // The refusal gives exactly one new ERROR event instead of an exception out of
            // SendDailyRecords.
            assertThat(eventEntryManagerService.getAllEventsOfType(EventEntry.EventType.ERROR)).hasSize(errorsBefore + 1);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Only the date, panel energy and update time are set; every other field keeps its default.
     */
    private static DailyRecord record(LocalDate date, float panelEnergy) {
        DailyRecord record = new DailyRecord();
        record.setDate(date);
        record.setPanelEnergy(panelEnergy);
        record.setUpdatedTimestamp(LocalDateTime.now());
        return record;
    }
}
