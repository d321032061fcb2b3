/*
 * Builds one stored record per day of energy, self-sufficiency and price figures. The scheduled
 * saveDailyRecord reads the latest InfoData values and two configured prices, and turns their
 * strings into floats through safeParseFloat. It derives total consumption and the balance
 * percentage from them and passes everything to createDailyRecord. That method picks the booking
 * date, refuses a second record for a date already stored, saves the new record, raises a success
 * event and then asks the sender to push daily records. Any exception inside the scheduled run
 * ends as a single ERROR event instead of propagating.
 */
package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.domain.DailyRecord;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.repositories.DailyRecordRepository;
import cz.ralvebex.sunny.services.datasenders.SunnyHomeOnlineDailyRecordSender;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class DailyRecordManagerService implements DailyRecordManager {

    private static final Logger log = LoggerFactory.getLogger(DailyRecordManagerService.class);
    DailyRecordRepository dailyRecordRepository;
    InfoDataManagerService infoDataManagerService;
    EventEntryManager eventEntryManager;
    SunnyConfigurationService sunnyConfigurationService;
    SunnyHomeOnlineDailyRecordSender sunnyHomeOnlineDailyRecordSender;

    @Autowired
    public DailyRecordManagerService(SunnyHomeOnlineDailyRecordSender sunnyHomeOnlineDailyRecordSender, DailyRecordRepository dailyRecordRepository, InfoDataManagerService infoDataManagerService, EventEntryManager eventEntryManager, SunnyConfigurationService sunnyConfigurationService) {
        this.dailyRecordRepository = dailyRecordRepository;
        this.infoDataManagerService = infoDataManagerService;
        this.eventEntryManager = eventEntryManager;
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.sunnyHomeOnlineDailyRecordSender = sunnyHomeOnlineDailyRecordSender;
    }

    @Override
    public void createDailyRecord(int balance, float totalConsumption, float gridConsumption, float gridFeedin, float panelEnergy, float acEnergy, float selfConsumed, float energyPricePerKwh, float energyPricePerKwhSell, float todaySpotEarnings, float todaySpotEarningsLocalCurrency, float todaySpotSavingsLocalCurrency) {

        // Calls made from 00:00 to 01:59 are booked to the previous date; e.g. a call at 00:40 on
        // the 5th books to the 4th, while one at 02:00 books to the 5th.
        LocalDateTime now = LocalDateTime.now();
        LocalDate nowDate = LocalDate.now();
        if (now.getHour() < 2) {
            nowDate = LocalDate.now().minusDays(1);
        }

        // At most one record per date: if one exists it is left unchanged, a WARNING event is
        // raised, and both the save and the sender call are skipped.
        DailyRecord todayRecord = dailyRecordRepository.findByDate(nowDate);

        if (todayRecord != null) {
            eventEntryManager.raiseEvent("Daily Record already exists for date: " + nowDate, EventEntry.EventType.WARNING);
            return;
        }

        DailyRecord dailyRecord = new DailyRecord();

        dailyRecord.setBalance(balance);
        dailyRecord.setTotalConsumption(totalConsumption);
        dailyRecord.setGridConsumption(gridConsumption);
        dailyRecord.setGridFeedin(gridFeedin);
        dailyRecord.setPanelEnergy(panelEnergy);
        dailyRecord.setAcEnergy(acEnergy);
        dailyRecord.setSelfConsumed(selfConsumed);
        dailyRecord.setEnergyPricePerKwh(energyPricePerKwh);
        dailyRecord.setEnergyPricePerKwhSell(energyPricePerKwhSell);
        dailyRecord.setTodaySpotEarnings(todaySpotEarnings);
        dailyRecord.setTodaySpotEarningsLocalCurrency(todaySpotEarningsLocalCurrency);
        dailyRecord.setTodaySpotSavingsLocalCurrency(todaySpotSavingsLocalCurrency);
        // The timestamp is the actual save time, which may fall on the day after the booked date.
        dailyRecord.setUpdatedTimestamp(LocalDateTime.now());
        dailyRecord.setDate(nowDate);

        dailyRecordRepository.save(dailyRecord);

        eventEntryManager.raiseEvent("Daily Record saved: " + dailyRecord, EventEntry.EventType.SUCCESS);

        // Runs only after a successful save; any exception it throws reaches the caller, which for
        // the scheduled run is the catch in saveDailyRecord.
        sunnyHomeOnlineDailyRecordSender.SendDailyRecords();

    }

    @Override
    public ArrayList<DailyRecord> getAllDailyRecords() {
        return (ArrayList<DailyRecord>) dailyRecordRepository.findAll();
    }

    @Override
    @Scheduled(cron = "0 55 23 * * *") // End of each day; a run delayed past midnight still books to this day
    public void saveDailyRecord() {

        try {

            // Any lookup may return null; every value below falls back to "0" through Optional, so
            // a missing key counts as zero rather than failing.
            InfoData infoData_solax_today_self_consumed_yield = infoDataManagerService.findByDataKey("solax_today_self_consumed_yield");
            InfoData infoData_solax_today_consumption = infoDataManagerService.findByDataKey("solax_today_consumption");
            InfoData infoData_solax_today_battery_grid_charge_energy = infoDataManagerService.findByDataKey("solax_today_battery_grid_charge_energy");
            InfoData infoData_solax_today_feedin_energy = infoDataManagerService.findByDataKey("solax_today_feedin_energy");
            InfoData infoData_solax_today_energy = infoDataManagerService.findByDataKey("solax_today_energy");
            InfoData infoData_solax_today_yield = infoDataManagerService.findByDataKey("solax_today_yield");

            InfoData infoData_solax_today_spot_earnings = infoDataManagerService.findByDataKey("spot_earnings_today");
            InfoData infoData_solax_today_spot_earnings_local_currency = infoDataManagerService.findByDataKey("spot_earnings_today_local_currency");
            InfoData infoData_solax_today_spot_savings_local_currency = infoDataManagerService.findByDataKey("spot_savings_today");

            // US symbols make the formatted string use a dot as the decimal separator, which the
            // Float.parseFloat rounding step below needs.
            DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));

            // Total = self_consumed_yield + consumption - battery_grid_charge_energy, then rounded
            // to at most two decimals and floored at 0; e.g. 6 + 4 - 1 = 9, and a raw 12.3456
            // would become 12.35.
            float total_consumption = safeParseFloat(Optional.ofNullable(infoData_solax_today_self_consumed_yield).map(InfoData::getDataValue).orElse("0"))
                    + safeParseFloat(Optional.ofNullable(infoData_solax_today_consumption).map(InfoData::getDataValue).orElse("0"))
                    - safeParseFloat(Optional.ofNullable(infoData_solax_today_battery_grid_charge_energy).map(InfoData::getDataValue).orElse("0"));
            total_consumption = Float.parseFloat(df.format(total_consumption));
            if (total_consumption < 0) total_consumption = 0f;

            // Unlike the other values, grid consumption is taken raw, with no floor at 0.
            float grid_consumption = safeParseFloat(Optional.ofNullable(infoData_solax_today_consumption).map(InfoData::getDataValue).orElse("0"));
            // grid_to_home is the part of the total not covered by self-consumed yield, and
            // balance is the covered share in percent, forced to 0 when the total is 0 to avoid
            // dividing by zero; with total 9 and self-consumed 6, grid_to_home is 3 and balance is
            // 100 - 33.33 = 66.67.
            float grid_to_home = total_consumption - safeParseFloat(Optional.ofNullable(infoData_solax_today_self_consumed_yield).map(InfoData::getDataValue).orElse("0"));
            float balance = total_consumption != 0 ? 100f - ((grid_to_home / total_consumption) * 100f) : 0f;
            if (balance < 0) balance = 0f;

            // The remaining InfoData values are parsed the same way, with negatives replaced by 0.
            float grid_feedin = safeParseFloat(Optional.ofNullable(infoData_solax_today_feedin_energy).map(InfoData::getDataValue).orElse("0"));
            if (grid_feedin < 0) grid_feedin = 0f;

            float panel_energy = safeParseFloat(Optional.ofNullable(infoData_solax_today_energy).map(InfoData::getDataValue).orElse("0"));
            if (panel_energy < 0) panel_energy = 0f;

            float ac_energy = safeParseFloat(Optional.ofNullable(infoData_solax_today_yield).map(InfoData::getDataValue).orElse("0"));
            if (ac_energy < 0) ac_energy = 0f;

            float self_consumed = safeParseFloat(Optional.ofNullable(infoData_solax_today_self_consumed_yield).map(InfoData::getDataValue).orElse("0"));
            if (self_consumed < 0) self_consumed = 0f;

            // Prices come from configuration, not InfoData, and are not floored; a missing setting
            // reads as 0.
            float energy_price_per_kwh = safeParseFloat(Optional.ofNullable(sunnyConfigurationService.getSetting("energy_price_per_kwh")).orElse("0"));
            float energy_price_per_kwh_sell = safeParseFloat(Optional.ofNullable(sunnyConfigurationService.getSetting("energy_price_per_kwh_sell")).orElse("0"));

            float today_spot_earnings = safeParseFloat(Optional.ofNullable(infoData_solax_today_spot_earnings).map(InfoData::getDataValue).orElse("0"));
            if (today_spot_earnings < 0) today_spot_earnings = 0f;

            float today_spot_earnings_local_currency = safeParseFloat(Optional.ofNullable(infoData_solax_today_spot_earnings_local_currency).map(InfoData::getDataValue).orElse("0"));
            if (today_spot_earnings_local_currency < 0) today_spot_earnings_local_currency = 0f;

            float today_spot_savings_local_currency = safeParseFloat(Optional.ofNullable(infoData_solax_today_spot_savings_local_currency).map(InfoData::getDataValue).orElse("0"));
            if (today_spot_savings_local_currency < 0) today_spot_savings_local_currency = 0f;

            // The (int) cast truncates the percentage, so 66.67 is stored as 66; the
            // duplicate-date check and sender call in createDailyRecord apply to this run too.
            this.createDailyRecord((int) balance, total_consumption, grid_consumption, grid_feedin, panel_energy, ac_energy, self_consumed, energy_price_per_kwh, energy_price_per_kwh_sell, today_spot_earnings, today_spot_earnings_local_currency, today_spot_savings_local_currency);

        } catch (Exception e) {
            // Also catches repository and sender failures raised by createDailyRecord; only the
            // exception message is kept in the event.
            eventEntryManager.raiseEvent("Daily Record saving error: " + e.getMessage(), EventEntry.EventType.ERROR);
        }
    }

    /**
     * Never throws on bad text: commas become dots, so "3,5" parses as 3.5, while null (turned
     * into an empty string) or unparseable input yields 0.
     */
    private float safeParseFloat(String str) {
        try {
            return Float.parseFloat(replaceCommasWithDots(str));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returning an empty string for null sends it down safeParseFloat's NumberFormatException
     * path, which is the one fallback to 0.
     */
    private static String replaceCommasWithDots(String input) {
        if (input == null) {
            return "";
        }
        return input.replace(',', '.');
    }

}
