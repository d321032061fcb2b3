package cz.ralvebex.sunny.services.collectors.energyPricesCollectors;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

import java.time.LocalDate;
import java.util.function.IntUnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

class DataCollectorEnergyPricesCsTest extends SunnyContextTest {

    /**
     * The date is appended in ISO form, yyyy-MM-dd, by LocalDate.toString.
     */
    private static final String OTE = "https://www.ote-cr.cz/cs/kratkodobe-trhy/elektrina/denni-trh/@@chart-data?date=";

    @Autowired
    DataCollectorEnergyPricesManager manager;
    @Autowired
    DataCollectorEnergyPricesCs collector;
    @Autowired
    InfoDataManagerService infoDataManagerService;
    @Autowired
    SunnyConfigurationService sunnyConfigurationService;

    private MockRestServiceServer ote;

    @BeforeEach
    void bindOte() {
        // Cleaning before each test as well means keys left by an earlier run cannot satisfy the
        // assertions.
        clean();
        // Every request from the collector's own RestTemplate must match an expectation, in the
        // order the expectations are declared.
        ote = MockRestServiceServer.bindTo((RestTemplate) ReflectionTestUtils.getField(collector, "restTemplate")).build();
    }

    @AfterEach
    void clean() {
        for (String prefix : new String[]{"energy_spot_price_", "ote_price_current_hour", "electricity_price_current_hour", "euro_to_czk"}) {
            infoDataManagerService.findByPrefix(prefix).forEach(d -> infoDataManagerService.deleteByDataKey(d.getDataKey()));
        }
    }

    @Test
    void oteChartDataBecomesLocalCurrencyPricesAndTomorrowPlaceholders() {
        // 15-minute line: 40, 41, ... 135 EUR/MWh; hourly line: 100 + hour, but hour 3 (points 8..11) at -10
        String today = "{\"data\":{\"dataLine\":[{},{\"point\":[" + points(i -> 40 + i) + "]},{\"point\":["
                + points(i -> i / 4 == 2 ? -10 : 100 + i / 4) + "]}]}}";
        ote.expect(requestTo(OTE + LocalDate.now())).andRespond(withSuccess(today, MediaType.APPLICATION_JSON));
        // Tomorrow's data has no price lines, so tomorrow's keys become "-" placeholders.
        ote.expect(requestTo(OTE + LocalDate.now().plusDays(1))).andRespond(withSuccess("{\"data\":{\"dataLine\":[{}]}}", MediaType.APPLICATION_JSON));
        // The rate for the conversions below: EUR/MWh × 25 / 1000 gives CZK/kWh.
        infoDataManagerService.save(new InfoData("euro_to_czk", "25.0", "EUR/CZK", 600), false);
        String collectorSetting = sunnyConfigurationService.getSetting("spot_prices_collector");
        try {
            // The collector is selected by this setting; the old value is restored in finally so
            // later tests see the default.
            sunnyConfigurationService.saveSetting("spot_prices_collector", "cz_ote");
            manager.collectEnergyPrices();
        } finally {
            sunnyConfigurationService.saveSetting("spot_prices_collector", collectorSetting);
        }

        ote.verify();
        // Local keys count from 1: slot 5 is point 4, 44 EUR/MWh × 25 / 1000 = 1.1.
        assertThat(Float.parseFloat(value("energy_spot_price_today_15min_local_5"))).isCloseTo(1.1f, within(1e-5f));
        // Hour 3 is points 8..11, all at -10: -10 × 25 / 1000 = -0.25.
        assertThat(value("energy_spot_price_today_local_3_hour")).isEqualTo("-0.25");
        // Hour 3 is the only negative hour, so it ranks cheapest.
        assertThat(value("energy_spot_price_local_from_lowest_0_hour")).isEqualTo("3");
        assertThat(value("energy_spot_price_tomorrow_1_hour")).isEqualTo("-");
        // the current price is one of the 15-minute points (40..135 EUR/MWh), converted
        assertThat(Float.parseFloat(value("ote_price_current_hour_local_currency_kwh"))).isBetween(1.0f, 3.375f);
    }

    @Test
    void collectorNoneFetchesAndStoresNothing() {
        assertThat(sunnyConfigurationService.getSetting("spot_prices_collector")).isEqualTo("none");

        manager.collectEnergyPrices();
        manager.checkValidity();

        // With no expectations, verify fails if any request reached the mock.
        ote.verify();
        assertThat(infoDataManagerService.findByPrefix("energy_spot_price_")).isEmpty();
        assertThat(infoDataManagerService.findByDataKey("ote_price_current_hour")).isNull();
    }

    @Test
    void cachedCurrentPriceKeepsTheConfiguredCurrency() {
        // All 96 quarter-hour slots hold the same price, so the result does not depend on the time
        // the test runs.
        IntStream.rangeClosed(1, 96).forEach(i -> infoDataManagerService.save(new InfoData("energy_spot_price_today_15min_" + i, "100", "EUR/MWh", 36000), false));
        infoDataManagerService.save(new InfoData("euro_to_czk", "25.0", "EUR/CZK", 600), false);
        String currency = sunnyConfigurationService.getSetting("energy_currency");
        try {
            sunnyConfigurationService.saveSetting("energy_currency", "EUR");
            collector.saveCurrentPriceAdHoc();
        } finally {
            sunnyConfigurationService.saveSetting("energy_currency", currency);
        }

        assertThat(infoDataManagerService.findByDataKey("ote_price_current_hour_local_currency_kwh"))
                .extracting("dataValue", "units").containsExactly("2.5", "EUR/kWh");
    }

    /**
     * Builds 96 quarter-hour points, with y computed from the point index 0..95.
     */
    private static String points(IntUnaryOperator y) {
        return IntStream.range(0, 96).mapToObj(i -> "{\"y\":" + y.applyAsInt(i) + "}").collect(Collectors.joining(","));
    }

    /**
     * findByDataKey returns null for a missing key, so a missing key fails here with a
     * NullPointerException.
     */
    private String value(String key) {
        return infoDataManagerService.findByDataKey(key).getDataValue();
    }
}
