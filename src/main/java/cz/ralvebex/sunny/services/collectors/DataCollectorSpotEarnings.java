/*
 * Works out money earned from feeding solar energy into the grid at hourly spot prices, as a
 * running daily total in EUR and CZK. Spring calls collectData once at startup and then every
 * hour. Each run reads the stored exchange rate, spot price, feed-in meter total, previous
 * baseline and today's sums by key. It adds the earnings for the feed-in since the baseline and
 * returns the new sums and baseline in a map under those same keys, which is how totals carry over
 * between runs.
 */
package cz.ralvebex.sunny.services.collectors;

import com.fasterxml.jackson.databind.ObjectMapper;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;

import jakarta.annotation.PostConstruct;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class DataCollectorSpotEarnings extends DataCollectorAbstractService {
    private ObjectMapper objectMapper;
    private final SunnyConfigurationService sunnyConfigurationService;
    private final EventEntryManagerService eventEntryManagerService;

    @Autowired
    public DataCollectorSpotEarnings(InfoDataManagerService infoDataManagerService, SunnyConfigurationService sunnyConfigurationService, EventEntryManagerService eventEntryManagerService) {
        super(infoDataManagerService);
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.eventEntryManagerService = eventEntryManagerService;
    }

    /**
     * Runs one collection as soon as the bean is built, so the sums are refreshed without waiting
     * up to an hour for the first scheduled run.
     */
    @PostConstruct
    public void CollectDataAtStartup() {
        collectData();
    }

    /**
     * The cron fires at second 0 of minute 59 of every hour. An empty map is returned when spot
     * prices are disabled, when no exchange rate is stored, and after any exception.
     */
    @Override
    @Scheduled(cron = "00 59 * * * *")
    public HashMap<String, Map.Entry<String, String>> collectData() {
        try {
            // Compared with the stored reset date below to detect that a new day has started.
            String formattedDate = DataCollectorSpotSavings.getToday();

            // are spot prices enabled?
            if (sunnyConfigurationService.getSetting("spot_prices") == null || !sunnyConfigurationService.getSetting("spot_prices").equals("true")) {
                return new HashMap<>();
            }

            // A missing or unparsable sell extra becomes 0, so earnings then come from the spot
            // price alone.
            float spotPriceSellExtra = Optional.ofNullable(sunnyConfigurationService.getSetting("spot_price_sell_extra"))
                    .map(value -> {
                        try {
                            return Float.parseFloat(value);
                        } catch (NumberFormatException e) {
                            return 0.0F;
                        }
                    })
                    .orElse(0.0F);

            HashMap<String, Map.Entry<String, String>> dataMap = new HashMap<>();

            // Any lookup may return null; the matching value then keeps its zero default below.
            InfoData eurToCzkInfoData = getInfoDataManagerService().findByDataKey("euro_to_czk");
            InfoData lastHourOtePriceInfoData = getInfoDataManagerService().findByDataKey("ote_price_current_hour");
            InfoData lastHourTotalFeedinInfoData = getInfoDataManagerService().findByDataKey("last_hour_total_feedin");
            InfoData totalFeedinInfoData = getInfoDataManagerService().findByDataKey("solax_total_feedin_energy");

            InfoData spotEarningsTodayInfoData = getInfoDataManagerService().findByDataKey("spot_earnings_today");
            InfoData spotEarningsTodayLocalCurrencyInfoData = getInfoDataManagerService().findByDataKey("spot_earnings_today_local_currency");
            InfoData spotEarningsTodayCsResetDateInfoData = getInfoDataManagerService().findByDataKey("spot_earnings_today_cs_reset_date");

            float eurToCzk = 0;
            float lastHourTotalFeedin = 0;
            float totalFeedin = 0;
            float lastHourFeedinValue = 0;

            float spotEarningsTodayValue = 0;
            float spotEarningTodayLocalCurrencyValue = 0;
            float spotEarningsTodayFinalLocalCurrency = 0;
            float spotEarningsTodayFinal = 0;
            float lastHourOtePrice = 0;

            // Stays "-" when no reset date is stored, which never equals today and so forces a
            // reset.
            String resetDate = "-";

            if (spotEarningsTodayCsResetDateInfoData != null) {
                resetDate = spotEarningsTodayCsResetDateInfoData.getDataValue();
            }

            // fill basic variables

            if (eurToCzkInfoData != null) {
                eurToCzk = Float.parseFloat(eurToCzkInfoData.getDataValue());
            }

            // Without a stored rate neither sum can be worked out; the baseline is kept, so the
            // first run with a rate counts this feed-in.
            if (eurToCzk == 0) {
                return new HashMap<>();
            }

            if (lastHourOtePriceInfoData != null) {
                lastHourOtePrice = Float.parseFloat(lastHourOtePriceInfoData.getDataValue());
            }

            if (totalFeedinInfoData != null) {
                totalFeedin = Float.parseFloat(totalFeedinInfoData.getDataValue());
            }

            // Defaulting the baseline to the current total makes the last-hour feed-in 0 when no
            // baseline is stored.
            lastHourTotalFeedin = totalFeedin;

            if (lastHourTotalFeedinInfoData != null) {
                lastHourTotalFeedin = Float.parseFloat(lastHourTotalFeedinInfoData.getDataValue());
            }

            if (lastHourTotalFeedin == 0) {
                lastHourTotalFeedin = totalFeedin; // can happen during first run and we don't want to read the whole
                // history as last hour
            }

            // calculate last hour feedin

            lastHourFeedinValue = totalFeedin - lastHourTotalFeedin;

            // calculate spot earnings

            if (spotEarningsTodayInfoData != null) {
                spotEarningsTodayValue = Float.parseFloat(spotEarningsTodayInfoData.getDataValue());
            }

            if (spotEarningsTodayLocalCurrencyInfoData != null) {
                spotEarningTodayLocalCurrencyValue = Float.parseFloat(spotEarningsTodayLocalCurrencyInfoData.getDataValue());
            }

            // reset if new day or no reset date stored yet
            if (!resetDate.equals(formattedDate) || spotEarningsTodayCsResetDateInfoData == null) {
                // reset spot earnings
                spotEarningsTodayValue = 0;
                spotEarningTodayLocalCurrencyValue = 0;
                dataMap.put("spot_earnings_today_cs_reset_date", new AbstractMap.SimpleEntry<>(formattedDate, "-"));
            }

            // Feed-in since the baseline times the price divided by 1000, converted with the rate,
            // minus the sell extra per kWh. Example: 2.5 kWh, price 100, rate 25, extra 0.5 gives
            // 2.5*100/1000*25 - 0.5*2.5 = 6.25 - 1.25 = 5.0 CZK.
            float earnedLastHour = lastHourFeedinValue *
                    lastHourOtePrice / 1000 *
                    eurToCzk -
                    spotPriceSellExtra * lastHourFeedinValue;

            spotEarningsTodayFinalLocalCurrency =
                    spotEarningTodayLocalCurrencyValue + earnedLastHour;

            // Same formula kept in EUR: the price term is not converted and the sell extra is
            // divided by the rate. The numbers above give 0.25 - 0.05 = 0.2 EUR, which matches 5.0
            // CZK / 25.
            spotEarningsTodayFinal =
                    spotEarningsTodayValue +
                            lastHourFeedinValue *
                                    lastHourOtePrice / 1000 -
                            spotPriceSellExtra * lastHourFeedinValue / eurToCzk;

            NicePrinter.nicePrint("EARNINGS: Earned today so far: " + spotEarningsTodayFinalLocalCurrency + " CZK; Last hour: " + earnedLastHour + " CZK", sunnyConfigurationService.getSetting("debug_mode"));
            eventEntryManagerService.raiseEvent("EARNINGS: Earned last hour: " + earnedLastHour + " CZK", EventEntry.EventType.INFO, 60);

            // The first part of each entry is the value and the second its unit.
            dataMap.put("spot_earnings_today", new AbstractMap.SimpleEntry<>(Float.toString(spotEarningsTodayFinal), "EUR"));
            dataMap.put("spot_earnings_today_local_currency", new AbstractMap.SimpleEntry<>(Float.toString(spotEarningsTodayFinalLocalCurrency), "CZK"));

            // The current meter total becomes the next baseline, so the next run's difference
            // covers only the following hour.
            dataMap.put("last_hour_total_feedin", new AbstractMap.SimpleEntry<>(Float.toString(totalFeedin), "kWh"));

            // The map is passed to the inherited saveinfodata with keys matching the lookups
            // above, then returned to the caller.
            saveinfodata(dataMap);
            return dataMap;

        } catch (Exception e) {
            // Typical causes are stored values that Float.parseFloat rejects. When the failure
            // comes before saveinfodata, the baseline stays old, so the next successful run also
            // counts this hour's feed-in.
            eventEntryManagerService.raiseEvent("EARNINGS: Some issue with calculating spot earnings - " + e.getMessage(), EventEntry.EventType.ERROR, 60);
            NicePrinter.nicePrint("EARNINGS: Some issue with calculating spot earnings - - " + e.getMessage(), sunnyConfigurationService.getSetting("debug_mode"));
        }

        return new HashMap<>();
    }

}
