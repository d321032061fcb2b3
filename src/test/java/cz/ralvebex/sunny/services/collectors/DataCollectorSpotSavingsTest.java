package cz.ralvebex.sunny.services.collectors;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.time.LocalDate;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

class DataCollectorSpotSavingsTest extends SunnyContextTest {

    private static final List<String> KEYS = List.of("ote_price_current_hour_local_currency_kwh", "spot_savings_today",
            "spot_savings_today_cs_reset_date", "solax_today_self_consumed_yield", "last_hour_solar_consumption");

    @Autowired
    DataCollectorSpotSavings collector;
    @Autowired
    InfoDataManagerService infoDataManagerService;
    @Autowired
    SunnyConfigurationService sunnyConfigurationService;

    private String spotPricesBuy;
    private String buyExtra;

    @BeforeEach
    void consumedTwoKwhAtTwoCzkPerKwh() {
        // The test changes these settings, so they are kept for restore.
        spotPricesBuy = sunnyConfigurationService.getSetting("spot_prices_buy");
        buyExtra = sunnyConfigurationService.getSetting("spot_price_buy_extra");
        sunnyConfigurationService.saveSetting("spot_prices_buy", "true");
        sunnyConfigurationService.saveSetting("spot_price_buy_extra", "0.5");
        put("ote_price_current_hour_local_currency_kwh", "2.0");
        put("last_hour_solar_consumption", "3.0");
        put("solax_today_self_consumed_yield", "5.0");
        put("spot_savings_today", "1.0");
    }

    @AfterEach
    void restore() {
        sunnyConfigurationService.saveSetting("spot_prices_buy", spotPricesBuy);
        sunnyConfigurationService.saveSetting("spot_price_buy_extra", buyExtra);
        KEYS.forEach(infoDataManagerService::deleteByDataKey);
    }

    @Test
    void hourOfSelfConsumptionIsSavedAtSpotPricePlusBuyExtra() {
        // A reset date of today means the sum continues from 1.0.
        put("spot_savings_today_cs_reset_date", LocalDate.now().toString());

        collector.scheduledCollection();

        // 1.0 + (5 - 3) kWh * (2.0 + 0.5) CZK/kWh
        assertThat(number("spot_savings_today")).isCloseTo(6.0f, within(1e-4f));
        // The baseline moves to today's yield, so the next run counts from 5.
        assertThat(number("last_hour_solar_consumption")).isEqualTo(5.0f);
    }

    @Test
    void midnightResetsBaselineAndSumSoTheFirstRunCountsNothing() {
        // A reset date of yesterday marks a new day.
        put("spot_savings_today_cs_reset_date", LocalDate.now().minusDays(1).toString());

        // The reset runs before the collection, as at midnight; the run then adds nothing, so the
        // sum stays 0.
        collector.resetLastHourSolarConsumption();
        collector.scheduledCollection();

        assertThat(number("spot_savings_today")).isEqualTo(0.0f);
        assertThat(number("last_hour_solar_consumption")).isEqualTo(5.0f);
        assertThat(infoDataManagerService.findByDataKey("spot_savings_today_cs_reset_date").getDataValue()).isEqualTo(LocalDate.now().toString());
    }

    private void put(String key, String value) {
        infoDataManagerService.save(new InfoData(key, value, "-", 600), false);
    }

    private float number(String key) {
        return Float.parseFloat(infoDataManagerService.findByDataKey(key).getDataValue());
    }
}
