package cz.ralvebex.sunny.services.collectors.otherinfocollectors;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

import java.util.Locale;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.matchesPattern;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

class DataCollectorWeatherForecastTest extends SunnyContextTest {

    @Autowired
    DataCollectorWeatherForecast collector;
    @Autowired
    InfoDataManagerService infoDataManagerService;
    @Autowired
    SunnyConfigurationService sunnyConfigurationService;

    @Test
    void hourlyForecastBecomesWeatherKeysAndTheQueryKeepsDotDecimalsInCzechLocale() {
        RestTemplate restTemplate = (RestTemplate) ReflectionTestUtils.getField(collector, "restTemplate");
        // Binding the mock replaces the RestTemplate's request factory, so the original is kept
        // here and restored in finally.
        ClientHttpRequestFactory factory = (ClientHttpRequestFactory) ReflectionTestUtils.getField(restTemplate, "requestFactory");
        MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();
        // Coordinates must use dots; \d* allows extra digits from float formatting.
        server.expect(requestTo(matchesPattern(".*/onecall\\?lat=50\\.08\\d*&lon=14\\.42\\d*&appid=key1&units=metric")))
                .andExpect(method(HttpMethod.GET))
                .andRespond(withSuccess("{\"hourly\":[{\"temp\":10.0,\"clouds\":10},{\"temp\":11.0,\"clouds\":20},"
                        + "{\"temp\":12.5,\"clouds\":25},{\"temp\":20.0,\"clouds\":80}]}", MediaType.APPLICATION_JSON));
        String lat = sunnyConfigurationService.getSetting("latitude");
        String lon = sunnyConfigurationService.getSetting("longitude");
        String key = sunnyConfigurationService.getSetting("open_weather_api_key");
        Locale locale = Locale.getDefault();
        try {
            // The Czech locale formats decimals with a comma, which must not reach the query.
            Locale.setDefault(new Locale("cs", "CZ"));
            sunnyConfigurationService.saveSetting("latitude", "50.08");
            sunnyConfigurationService.saveSetting("longitude", "14.42");
            sunnyConfigurationService.saveSetting("open_weather_api_key", "key1");

            collector.collectData();

            server.verify();
            // Hour keys count from 1.
            assertThat(value("weather_temp_hour_3")).isEqualTo("12.5");
            assertThat(value("weather_clouds_hour_4")).isEqualTo("80");
            // Average clouds of hours 1..3: (10 + 20 + 25) / 3 = 18.3, stored as a whole number,
            // 18.
            assertThat(value("weather_clouds_hour_1_3")).isEqualTo("18");
            // Average temperature of hours 1..3: (10 + 11 + 12.5) / 3 = 11.17, stored with one
            // decimal, 11.2.
            assertThat(value("weather_temp_hour_1_3")).isEqualTo("11.2");
            // A one-hour range gives that hour's value.
            assertThat(value("weather_temp_hour_4_4")).isEqualTo("20.0");
        } finally {
            Locale.setDefault(locale);
            sunnyConfigurationService.saveSetting("latitude", lat);
            sunnyConfigurationService.saveSetting("longitude", lon);
            sunnyConfigurationService.saveSetting("open_weather_api_key", key);
            restTemplate.setRequestFactory(factory);
        }
    }

    private String value(String key) {
        return infoDataManagerService.findByDataKey(key).getDataValue();
    }
}
