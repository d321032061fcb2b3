/*
 * Tracks how much money self-consumed solar energy saved at spot electricity prices, keeping a
 * running daily total and an hourly consumption snapshot under InfoData keys. At startup the
 * snapshot is seeded from the inverter's self-consumed yield. At minute 59 of each hour,
 * collectData prices the yield gained since the snapshot, adds it to the daily total and moves the
 * snapshot forward. At midnight the snapshot is set to "0", and an extra five-minute task reruns
 * collectData while no spot price for the hour is stored.
 */
package cz.ralvebex.sunny.services.collectors;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;

import jakarta.annotation.PostConstruct;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class DataCollectorSpotSavings extends DataCollectorAbstractService {

    private final SunnyConfigurationService sunnyConfigurationService;
    private final EventEntryManagerService eventEntryManagerService;


    @Autowired
    public DataCollectorSpotSavings(InfoDataManagerService infoDataManagerService, SunnyConfigurationService sunnyConfigurationService, EventEntryManagerService eventEntryManagerService) {
        super(infoDataManagerService);

        this.sunnyConfigurationService = sunnyConfigurationService;
        this.eventEntryManagerService = eventEntryManagerService;
    }

    @PostConstruct
    public void collectDataAtStartup() {
        // Defaults to "0" so a snapshot is written even with no yield reading; the first hourly
        // run then treats the current yield as its baseline.
        String solarConsumptionToday = "0";

        InfoData solarConsumptionTodayInfoData = getInfoDataManagerService().findByDataKey("solax_today_self_consumed_yield");
        if (solarConsumptionTodayInfoData != null) {
            solarConsumptionToday = solarConsumptionTodayInfoData.getDataValue();
        }

        // Initialize the last_hour_solar_consumption with the current solar consumption at startup
        this.saveinfodata(new InfoData("last_hour_solar_consumption", solarConsumptionToday, "kWh", 5000));
    }

    // Scheduled task to collect data every hour
    @Scheduled(cron = "00 59 * * * *")
    public void scheduledCollection() {
        // Runs at second 0 of minute 59 of every hour, so each run covers the time since the
        // previous run's snapshot.
        collectData();
    }

    @Scheduled(cron = "00 00/5 * * * *")
    public void scheduledCollectionAdHoc() {
        // While this key has no stored value, the full savings calculation reruns every five
        // minutes. Each run moves the snapshot forward, so repeated runs add only newly gained
        // yield rather than counting energy twice.
        InfoData energy_spot_price_today_1_hour_info_data = getInfoDataManagerService().findByDataKey("energy_spot_price_today_1_hour");

        if (energy_spot_price_today_1_hour_info_data == null) {
            //if there has been no spot prices for now fetched, try to fetch them again
            collectData();
        }
    }

    @Override
    public HashMap <String, Map.Entry<String, String>> collectData() {
        try {
            String formattedDate = getToday();

            // Only the exact string "true" enables the calculation; a missing or different value
            // returns an empty map and leaves stored data untouched.
            if (this.sunnyConfigurationService.getSetting("spot_prices_buy") == null || !this.sunnyConfigurationService.getSetting("spot_prices_buy").equals("true")) {
                // spot prices should not be used, let's not do the calculation
                return new HashMap<String, Map.Entry<String, String>>();
            }

            // A missing or unparsable surcharge falls back to 0, so "0.45" gives 0.45f and "abc"
            // gives 0.0f.
            float spotPriceBuyExtra = Optional.ofNullable(this.sunnyConfigurationService.getSetting("spot_price_buy_extra"))
                    .map(value -> {
                        try {
                            // Attempt to parse the string to a float
                            return Float.parseFloat(value);
                        } catch (NumberFormatException e) {
                            // Handle parsing errors or return a default value if needed
                            return 0.0f; 
                        }
                    })
                    .orElse(0.0f); 

            // foro info data manipulation
            HashMap<String, Map.Entry<String, String>> dataMap = new HashMap<>();

            // a few variables that will be replaced by info data values down the code
            InfoData lastHourOtePriceInfoData = this.getInfoDataManagerService().findByDataKey("ote_price_current_hour_local_currency_kwh");
            InfoData spotSavingsTodayInfoData = this.getInfoDataManagerService().findByDataKey("spot_savings_today");
            InfoData spotSavingsTodayCsResetDateInfoData = this.getInfoDataManagerService().findByDataKey("spot_savings_today_cs_reset_date");
            InfoData solarConsumptionTodayInfoData = this.getInfoDataManagerService().findByDataKey("solax_today_self_consumed_yield");
            InfoData lastHourSolarConsumptionTodayInfoData = this.getInfoDataManagerService().findByDataKey("last_hour_solar_consumption");
            
            float lastHourSolarConsumption = 0.0f;
            float solarConsumptionToday = 0.0f;
            float spotSavingsTodayValue = 0.0f;
            float spotSavingsTodayFinalLocalCurrency = 0.0f;
            float lastHourOtePrice = 0.0f;
            String resetDate = "-";

            // initiate values with fetched database values
            if (lastHourSolarConsumptionTodayInfoData != null) {
                // Stored values are strings; a malformed one makes Float.parseFloat throw, sending
                // control to the catch block before anything is saved.
                lastHourSolarConsumption = Float.parseFloat(lastHourSolarConsumptionTodayInfoData.getDataValue());
            }
            if (spotSavingsTodayCsResetDateInfoData != null) {
                resetDate = spotSavingsTodayCsResetDateInfoData.getDataValue();
            }
            if (solarConsumptionTodayInfoData != null) {
                solarConsumptionToday = Float.parseFloat(solarConsumptionTodayInfoData.getDataValue());
            }

            // A snapshot of zero or less, as after the midnight reset or on a first run, is
            // replaced by today's yield, so that run counts no saved energy.
            if (lastHourSolarConsumption <= 0.0f) {
                lastHourSolarConsumption = solarConsumptionToday;
            }

            if (lastHourOtePriceInfoData != null) {
                lastHourOtePrice = Float.parseFloat(lastHourOtePriceInfoData.getDataValue());
            }

            // Negative spot prices are clamped to zero so such hours never lower the savings
            // total.
            if (lastHourOtePrice < 0.0f) {
                lastHourOtePrice = 0.0f;
            }

            if (spotSavingsTodayInfoData != null) {
                spotSavingsTodayValue = Float.parseFloat(spotSavingsTodayInfoData.getDataValue());
            }

            // let's do a potential reset here
            if (!resetDate.equals(formattedDate) || spotSavingsTodayCsResetDateInfoData == null) {
                // The total restarts from zero when the stored reset date is missing or differs
                // from today, and today's date is queued for saving so later runs that day keep
                // accumulating.
                spotSavingsTodayValue = 0.0f;
                dataMap.put("spot_savings_today_cs_reset_date", new AbstractMap.SimpleEntry<>(formattedDate, "-"));
            }
            
            // do the background math
            float savedLastHour = (solarConsumptionToday - lastHourSolarConsumption) * (lastHourOtePrice + spotPriceBuyExtra);
            // Example: yield 12.5 kWh, snapshot 10.0 kWh, spot price 3.0 and extra 0.5 per kWh
            // give (12.5 - 10.0) * 3.5 = 8.75 added to the total.
            spotSavingsTodayFinalLocalCurrency = spotSavingsTodayValue + savedLastHour;

            this.eventEntryManagerService.raiseEvent("SAVINGS: Saved last hour in local currency: " + savedLastHour + " CZK; Total today: " + spotSavingsTodayFinalLocalCurrency + " CZK; Solar consumption today: " + solarConsumptionToday + " kWh; Last hour consumed: " + lastHourSolarConsumption + "; Ote price this hour: " + lastHourOtePrice + "; Spot price buy extra: " + spotPriceBuyExtra, EventEntry.EventType.INFO, 60);
            NicePrinter.nicePrint("Saved last hour in local currency: " + savedLastHour + " CZK; Total today: " + spotSavingsTodayFinalLocalCurrency + " CZK;", this.sunnyConfigurationService.getSetting("debug_mode"));

            // add output to the data map
            dataMap.put("spot_savings_today", new AbstractMap.SimpleEntry<>(Float.toString(spotSavingsTodayFinalLocalCurrency), "CZK"));
            // Today's yield becomes the next snapshot; it is saved in the same call as the total
            // so the next run starts where this one ended.
            dataMap.put("last_hour_solar_consumption", new AbstractMap.SimpleEntry<>(Float.toString(solarConsumptionToday), "kWh"));

            // save the data
            this.saveinfodata(dataMap);

            return dataMap;
        } catch (Exception e) {
            // Any exception is reported as an error event and the method returns an empty map. If
            // it is thrown before the save, the stored total and snapshot stay as they were.
            this.eventEntryManagerService.raiseEvent("SPOT SAVINGS: Some issue with calculating spot savings - " + e.getMessage(), EventEntry.EventType.ERROR, 60);
            NicePrinter.nicePrint("SPOT SAVINGS: Some issue with calculating spot savings - - " + e.getMessage(), this.sunnyConfigurationService.getSetting("debug_mode"));
        }

        return new HashMap<>();
    }

    /**
     * Writing "0" relies on the non-positive check in collectData, which makes the first run after
     * midnight a baseline run with zero savings.
     */
    @Scheduled(cron = "00 00 00 * * *") // Executes at midnight (00:00) every day
    public void resetLastHourSolarConsumption() {
        try {
            // foro info data manipulation
            HashMap<String, Map.Entry<String, String>> dataMap = new HashMap<>();

            dataMap.put("last_hour_solar_consumption", new AbstractMap.SimpleEntry<>("0", "kWh"));
            this.saveinfodata(dataMap);
        } catch (Exception e) {
            this.eventEntryManagerService.raiseEvent("SPOT SAVINGS: Some issue with resetting last hour solar consumption - " + e.getMessage(), EventEntry.EventType.ERROR, 60);
            NicePrinter.nicePrint("SPOT SAVINGS: Some issue with resetting last hour solar consumption - " + e.getMessage(), this.sunnyConfigurationService.getSetting("debug_mode"));
        }
    }

    /**
     * Formats the date in the system default time zone as yyyy-MM-dd; collectData compares this
     * string with the stored reset date to detect a new day.
     */
    static String getToday() {
        LocalDate today = LocalDate.now();
        DateTimeFormatter formatter_today = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        return today.format(formatter_today);
    }

    static int getHour() {
        // Get the current hour
        LocalDateTime currentTime = LocalDateTime.now();
        // Pattern "H" yields the hour 0–23 without padding, e.g. "9" at 09:15, which
        // Integer.parseInt reads directly.
        DateTimeFormatter formatterHour = DateTimeFormatter.ofPattern("H");
        String currentHour = currentTime.format(formatterHour);

        return Integer.parseInt(currentHour);
    }
}
