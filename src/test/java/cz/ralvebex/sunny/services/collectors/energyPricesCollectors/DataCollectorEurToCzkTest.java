package cz.ralvebex.sunny.services.collectors.energyPricesCollectors;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

class DataCollectorEurToCzkTest extends SunnyContextTest {

    @Autowired
    DataCollectorEurToCzk collector;
    @Autowired
    InfoDataManagerService infoDataManagerService;

    @Test
    void cnbDailyRateTextGivesEuroToCzk() {
        MockRestServiceServer cnb = MockRestServiceServer.bindTo((RestTemplate) ReflectionTestUtils.getField(collector, "restTemplate")).build();
        // The daily text has a date line, a header and pipe-separated rows; the EUR rate 25,125
        // uses a decimal comma and must be stored as 25.125.
        cnb.expect(requestTo("https://www.cnb.cz/cs/financni_trhy/devizovy_trh/kurzy_devizoveho_trhu/denni_kurz.txt"))
                .andRespond(withSuccess("""
                        01.08.2025 #147
                        země|měna|množství|kód|kurz
                        Dánsko|koruna|1|DKK|3,368
                        EMU|euro|1|EUR|25,125
                        USA|dolar|1|USD|21,870
                        """, MediaType.TEXT_PLAIN));
        try {
            collector.scheduledCollection();

            cnb.verify();
            assertThat(infoDataManagerService.findByDataKey("euro_to_czk").getDataValue()).isEqualTo("25.125");
        } finally {
            // Removed even if an assertion fails, so no other test reads this rate.
            infoDataManagerService.deleteByDataKey("euro_to_czk");
        }
    }
}
