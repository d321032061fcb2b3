package cz.ralvebex.sunny.services.collectors.otherinfocollectors;

import com.sun.net.httpserver.HttpServer;
import cz.ralvebex.sunny.RecordingHttpServer;
import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.assertj.core.api.Assertions.assertThat;

class NewsReadCollectorTest extends SunnyContextTest {

    @Autowired
    NewsReadCollector collector;
    @Autowired
    SunnyConfigurationService sunnyConfigurationService;

    @Test
    void newsAreUnreadOnlyWhenTheLatestNewsIsAfterTheLastReadTime() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        // Each call is recorded as method, path and bearer token.
        HttpServer server = RecordingHttpServer.start(calls, "{\"latest_timestamp\":\"2024-03-01T10:00:00\"}");
        // The original URL is kept and restored in finally, so later tests reach the configured
        // endpoint.
        Object url = ReflectionTestUtils.getField(collector, "latestNewsTimestampUrl");
        String token = sunnyConfigurationService.getSetting("sunnyhome_click_token");
        String lastRead = sunnyConfigurationService.getSetting("last_read_time");
        String newsRead = sunnyConfigurationService.getSetting("news_read");
        try {
            ReflectionTestUtils.setField(collector, "latestNewsTimestampUrl",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/news/news/latest/timestamp");
            sunnyConfigurationService.saveSetting("sunnyhome_click_token", "secret");

            // Last read before the latest news: unread, so news_read is False.
            sunnyConfigurationService.saveSetting("last_read_time", "2024-02-28T09:00:00");
            collector.allNewsRead();
            assertThat(calls).containsExactly("GET /news/news/latest/timestamp Bearer secret");
            assertThat(sunnyConfigurationService.getSetting("news_read")).isEqualTo("False");

            // Equal timestamps count as read; only news strictly later than the last read is
            // unread.
            sunnyConfigurationService.saveSetting("last_read_time", "2024-03-01T10:00:00");
            collector.allNewsRead();
            assertThat(sunnyConfigurationService.getSetting("news_read")).isEqualTo("True");
        } finally {
            ReflectionTestUtils.setField(collector, "latestNewsTimestampUrl", url);
            // A setting that was null is restored as an empty string.
            sunnyConfigurationService.saveSetting("sunnyhome_click_token", token == null ? "" : token);
            sunnyConfigurationService.saveSetting("last_read_time", lastRead == null ? "" : lastRead);
            sunnyConfigurationService.saveSetting("news_read", newsRead == null ? "" : newsRead);
            server.stop(0);
        }
    }
}
