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

class DataCollectorSpotEarningsTest extends SunnyContextTest {

    private static final List<String> KEYS = List.of("euro_to_czk", "ote_price_current_hour", "last_hour_total_feedin",
            "solax_total_feedin_energy", "spot_earnings_today", "spot_earnings_today_local_currency", "spot_earnings_today_cs_reset_date");

    @Autowired
    DataCollectorSpotEarnings collector;
    @Autowired
    InfoDataManagerService infoDataManagerService;
    @Autowired
    SunnyConfigurationService sunnyConfigurationService;

    private String spotPrices;
    private String sellExtra;

    @BeforeEach
    void feedInTwoKwhAtHundredEurPerMwh() {
        // The test changes these settings, so they are kept for restore.
        spotPrices = sunnyConfigurationService.getSetting("spot_prices");
        sellExtra = sunnyConfigurationService.getSetting("spot_price_sell_extra");
        sunnyConfigurationService.saveSetting("spot_prices", "true");
        sunnyConfigurationService.saveSetting("spot_price_sell_extra", "0.5");
        put("euro_to_czk", "25.0");
        put("ote_price_current_hour", "100.0");
        put("last_hour_total_feedin", "1000.0");
        put("solax_total_feedin_energy", "1002.0");
        put("spot_earnings_today", "1.0");
        put("spot_earnings_today_local_currency", "10.0");
    }

    @AfterEach
    void restore() {
        sunnyConfigurationService.saveSetting("spot_prices", spotPrices);
        sunnyConfigurationService.saveSetting("spot_price_sell_extra", sellExtra);
        KEYS.forEach(infoDataManagerService::deleteByDataKey);
    }

    @Test
    void hourOfFeedInIsAddedAtSpotPriceLessSellExtra() {
        // A reset date of today means the running sums are added to, not restarted.
        put("spot_earnings_today_cs_reset_date", LocalDate.now().toString());

        collector.collectData();

        // 2 kWh * 0.1 EUR/kWh * 25 - 0.5 * 2 = 4 CZK; in EUR 0.2 - 1/25 = 0.16
        assertThat(number("spot_earnings_today_local_currency")).isCloseTo(14.0f, within(1e-4f));
        // 1.0 + 0.16.
        assertThat(number("spot_earnings_today")).isCloseTo(1.16f, within(1e-4f));
        // The baseline moves to the current total, so the next hour counts from 1002.
        assertThat(number("last_hour_total_feedin")).isEqualTo(1002.0f);
    }

    @Test
    void newDayStartsTheSumsAgain() {
        // Yesterday's date restarts both sums at zero before this hour's 4 CZK and 0.16 EUR.
        put("spot_earnings_today_cs_reset_date", LocalDate.now().minusDays(1).toString());

        collector.collectData();

        assertThat(number("spot_earnings_today_local_currency")).isCloseTo(4.0f, within(1e-4f));
        assertThat(number("spot_earnings_today")).isCloseTo(0.16f, within(1e-4f));
        assertThat(infoDataManagerService.findByDataKey("spot_earnings_today_cs_reset_date").getDataValue()).isEqualTo(LocalDate.now().toString());
    }

    @Test
    void withoutAStoredRateTheSumsAndBaselineStay() {
        put("spot_earnings_today_cs_reset_date", LocalDate.now().toString());
        // With no exchange rate stored, neither sum nor the baseline may change.
        infoDataManagerService.deleteByDataKey("euro_to_czk");

        collector.collectData();

        assertThat(number("spot_earnings_today")).isEqualTo(1.0f);
        assertThat(number("spot_earnings_today_local_currency")).isEqualTo(10.0f);
        assertThat(number("last_hour_total_feedin")).isEqualTo(1000.0f);
    }

    private void put(String key, String value) {
        infoDataManagerService.save(new InfoData(key, value, "-", 600), false);
    }

    private float number(String key) {
        return Float.parseFloat(infoDataManagerService.findByDataKey(key).getDataValue());
    }
}
