/*
 * Derives extra Solax readings and writes them back into a map whose entries pair a value string
 * (the key of each entry) with a unit string. calculateValues locks on the inverter and runs
 * performCalculations, which works through fixed steps; later steps read keys that earlier steps
 * wrote, such as solax_acpower, solax_today_feedin_energy and solax_today_consumption. Previous
 * totals come from InfoDataManagerService, and each missing or unparseable value counts as 0
 * through parseFloat. The last step compares a stored restart date with today and, on a new day,
 * overwrites the daily counters and baselines in the map.
 */
package cz.ralvebex.sunny.services.collectors.inverterCollectors;

import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.services.InfoDataManagerService;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members, so it keeps no state between calls apart from what sits in the map
 * and the service.
 */
public class SolaxCalculateValues {

    private static final Logger log = LoggerFactory.getLogger(SolaxCalculateValues.class);

    /**
     * Calls that pass the same Inverter object run one at a time, while different inverters can
     * run together. The lock does not cover dataMap itself, which is changed in place and shared
     * with the caller.
     */
    public static void calculateValues(HashMap<String, Map.Entry<String, String>> dataMap, InfoDataManagerService infoDataManagerService, Inverter inverter) {
        // Thread-safe synchronized block
        synchronized (inverter) {
            performCalculations(dataMap, infoDataManagerService, inverter);
        }
    }

    private static void performCalculations(HashMap<String, Map.Entry<String, String>> dataMap, InfoDataManagerService infoDataManagerService, Inverter inverter) {
        // Calculate acpower if not provided
        if (dataMap.get("solax_acpower") == null) {
            // A missing phase counts as "0", so two reported phases of 1000 and 1200 give "2200.0"
            // (String.valueOf of a float). This only runs when the inverter did not report
            // solax_acpower itself.
            float power1 = parseFloat(dataMap.getOrDefault("solax_power_now_phase_1", new AbstractMap.SimpleEntry<>("0", "W")).getKey());
            float power2 = parseFloat(dataMap.getOrDefault("solax_power_now_phase_2", new AbstractMap.SimpleEntry<>("0", "W")).getKey());
            float power3 = parseFloat(dataMap.getOrDefault("solax_power_now_phase_3", new AbstractMap.SimpleEntry<>("0", "W")).getKey());

            dataMap.put("solax_acpower", new AbstractMap.SimpleEntry<>(String.valueOf(power1 + power2 + power3), "W"));

            if (log.isInfoEnabled()) {
                log.debug("Calculating total AC power: Phase 1 = {}, Phase 2 = {}, Phase 3 = {}", power1, power2, power3);
            }
        }

        // When the run mode is missing it defaults to "2", so the mode-7 branch is skipped.
        float inverterRunMode = parseFloat(dataMap.getOrDefault("solax_inverter_runmode", new AbstractMap.SimpleEntry<>("2", "")).getKey());

        // Calculate total consumption now
        if (inverterRunMode == 7) {
            // In run mode 7 the three EPS phase powers overwrite solax_acpower, replacing either a
            // reported value or the phase sum above.
            float consumption1Now = parseFloat(dataMap.getOrDefault("solax_eps_x3_power_phase1", new AbstractMap.SimpleEntry<>("0", "W")).getKey());
            float consumption2Now = parseFloat(dataMap.getOrDefault("solax_eps_x3_power_phase2", new AbstractMap.SimpleEntry<>("0", "W")).getKey());
            float consumption3Now = parseFloat(dataMap.getOrDefault("solax_eps_x3_power_phase3", new AbstractMap.SimpleEntry<>("0", "W")).getKey());

            dataMap.put("solax_acpower", new AbstractMap.SimpleEntry<>(String.valueOf((consumption1Now + consumption2Now + consumption3Now)), "W"));

            if (log.isInfoEnabled()) {
                log.debug("Calculating total consumption now: Consumption Phase 1 = {}, Phase 2 = {}, Phase 3 = {}",
                        consumption1Now, consumption2Now, consumption3Now);
            }
        }

        // Calculate total power from solar panels
        float pVpower1 = parseFloat(dataMap.getOrDefault("solax_solar_panels_power_1", new AbstractMap.SimpleEntry<>("0", "W")).getKey());
        // The panel total is always rewritten, with each missing string counting as 0 W.
        float pVpower2 = parseFloat(dataMap.getOrDefault("solax_solar_panels_power_2", new AbstractMap.SimpleEntry<>("0", "W")).getKey());
        float pVpower3 = parseFloat(dataMap.getOrDefault("solax_solar_panels_power_3", new AbstractMap.SimpleEntry<>("0", "W")).getKey());

        dataMap.put("solax_solar_panels_power_total", new AbstractMap.SimpleEntry<>(String.valueOf(pVpower1 + pVpower2 + pVpower3), "W"));

        if (log.isInfoEnabled()) {
            log.debug("Calculating total power from panels: Panel 1 = {}, Panel 2 = {}, Panel 3 = {}", pVpower1, pVpower2, pVpower3);
        }

        // Calculate grid consumption from exported power
        float exportedPower = parseFloat(dataMap.getOrDefault("solax_exported_power", new AbstractMap.SimpleEntry<>("0", "W")).getKey());
        // The stored value is the rounded absolute value, so an exported power of -1234.6 gives
        // "1235" and +500 gives "500".
        dataMap.put("solax_grid_consumption", new AbstractMap.SimpleEntry<>(Integer.toString((Math.round(Math.abs(exportedPower)))), "W"));

        if (log.isInfoEnabled()) {
            log.debug("Calculating grid consumption from exported power: {}", exportedPower);
        }

        // Adjust consumption for Wallbox
        InfoData wallboxPower = infoDataManagerService.findByDataKey("wallbox_charge_power_total");
        // The wallbox reading is looked up by a global key rather than per inverter, and it counts
        // as 0 when there is no record.
        float wbPower = wallboxPower != null ? parseFloat(wallboxPower.getDataValue()) : 0;

        float meter2Power = parseFloat(dataMap.getOrDefault("solax_meter2_power", new AbstractMap.SimpleEntry<>("0", "W")).getKey());
        // This reads solax_acpower after the steps above, so it sees the reported, summed or EPS
        // value.
        float acPower = parseFloat(dataMap.getOrDefault("solax_acpower", new AbstractMap.SimpleEntry<>("0", "W")).getKey());
        // For example, acPower 2000, meter2 300, wallbox 1000 and exported -500 give 2000 + 300 -
        // 1000 + 500 = 1800.
        float consumptionCounted = (acPower + meter2Power) - wbPower - exportedPower;

        // For finite values this holds when consumptionCounted is negative. For example, 2000 + 0
        // - 3000 - 500 = -1500 becomes -1500 + 3000 = 1500.
        if ((consumptionCounted + wbPower) < wbPower) {
            consumptionCounted += wbPower;
        }

        dataMap.put("solax_power_consumption_now", new AbstractMap.SimpleEntry<>(Float.toString(consumptionCounted), "W"));

        if (log.isInfoEnabled()) {
            log.debug("Wallbox power value used in consumption calculations: {}", wbPower);
            log.debug("Meter 2 power adjustments: Meter 2 Power = {}, Adjusted Consumption = {}", meter2Power, consumptionCounted);
        }

        // Calculate today's yield including off-grid value
        float todayOffGridYield = parseFloat(dataMap.getOrDefault("solax_today_offgrid_ac_energy", new AbstractMap.SimpleEntry<>("0", "kWh")).getKey());
        // todayYield and todayOffGridYield are reused below for the self-consumed yield and
        // today's consumption.
        float todayYield = parseFloat(dataMap.getOrDefault("solax_today_yield", new AbstractMap.SimpleEntry<>("0", "kWh")).getKey());
        dataMap.put("solax_today_yield_including_offgrid", new AbstractMap.SimpleEntry<>(Float.toString(todayYield + todayOffGridYield), "kWh"));

        if (log.isInfoEnabled()) {
            log.debug("Calculating today's yield including off-grid value: Today's Yield = {}, Off-grid Yield = {}", todayYield, todayOffGridYield);
        }

        // Calculate total yield including off-grid value
        float totalOffGridYield = parseFloat(dataMap.getOrDefault("solax_total_offgrid_ac_energy", new AbstractMap.SimpleEntry<>("0", "kWh")).getKey());
        float totalYield = parseFloat(dataMap.getOrDefault("solax_total_energy", new AbstractMap.SimpleEntry<>("0", "kWh")).getKey());
        dataMap.put("solax_total_yield_including_offgrid", new AbstractMap.SimpleEntry<>(Float.toString(totalYield + totalOffGridYield), "kWh"));

        if (log.isInfoEnabled()) {
            log.debug("Calculating total yield including off-grid value: Total Yield = {}, Off-grid total Yield = {}", totalYield, totalOffGridYield);
        }

        // Handle cumulative and daily consumption and feedin calculations
        float totalConsumption = parseFloat(dataMap.getOrDefault("solax_total_consumption", new AbstractMap.SimpleEntry<>("0", "W")).getKey());
        // Only the value string is parsed, so the "W" unit in these defaults has no effect.
        float totalFeedin = parseFloat(dataMap.getOrDefault("solax_total_feedin_energy", new AbstractMap.SimpleEntry<>("0", "W")).getKey());

        InfoData lastTotalFeedinID = infoDataManagerService.getInfoDataForInverter(inverter, "last_total_feedin");
        // With no stored baseline the value is 0, so today's feed-in then equals the whole
        // lifetime total.
        float lastTotalFeedin = (lastTotalFeedinID != null) ? lastTotalFeedinID.floatValue() : 0f;

        InfoData lastTotalConsumptionID = infoDataManagerService.getInfoDataForInverter(inverter, "last_total_consumption");
        float lastTotalConsumption = (lastTotalConsumptionID != null) ? lastTotalConsumptionID.floatValue() : 0f;

        // This only fills in the value when the inverter did not report it. For example, a total
        // of 1520.5 and a baseline of 1510.0 give "10.5".
        dataMap.computeIfAbsent("solax_today_feedin_energy", k -> new AbstractMap.SimpleEntry<>(Float.toString(totalFeedin - lastTotalFeedin), "kWh"));

        if (log.isInfoEnabled()) {
            log.debug("Handling total consumption and feed-in adjustments: Last Total Consumption = {}, Last Total Feedin = {}", lastTotalConsumption, lastTotalFeedin);
        }

        // This also only fills in a missing value. It is the imported total since the baseline
        // plus today's off-grid yield, e.g. 812.0 - 800.0 + 1.5 = 13.5.
        dataMap.computeIfAbsent("solax_today_consumption", k -> new AbstractMap.SimpleEntry<>(String.valueOf(totalConsumption - lastTotalConsumption + todayOffGridYield), "kWh"));

        // Calculate meter2 today's production
        float meter2TotalProduction = parseFloat(dataMap.getOrDefault("solax_meter2_total_production", new AbstractMap.SimpleEntry<>("0", "W")).getKey());
        float meter2TodayProduction = 0f;

        // A meter2 total of zero or less skips this block, so meter2TodayProduction stays 0 and no
        // solax_today_meter2_production entry is written.
        if (meter2TotalProduction > 0) {
            InfoData inverterSpecificMeter2Data = infoDataManagerService.getInfoDataForInverter(inverter, "last_meter2_total_production");
            float lastMeter2TotalProduction = 0f;

            // An empty stored string counts as absent. The per-inverter record wins, and the
            // global key is read only when that record is missing or empty.
            if (inverterSpecificMeter2Data != null && !inverterSpecificMeter2Data.getDataValue().isEmpty()) {
                lastMeter2TotalProduction = parseFloat(inverterSpecificMeter2Data.getDataValue());
            } else {
                InfoData oldStandardMeter2Data = infoDataManagerService.findByDataKey("last_meter2_total_production");

                if (oldStandardMeter2Data != null && !oldStandardMeter2Data.getDataValue().isEmpty()) {
                    lastMeter2TotalProduction = parseFloat(oldStandardMeter2Data.getDataValue());
                }
            }

            // If neither record holds a value, the baseline is 0 and today's production equals the
            // whole meter2 total.
            meter2TodayProduction = meter2TotalProduction - lastMeter2TotalProduction;
            dataMap.put("solax_today_meter2_production", new AbstractMap.SimpleEntry<>(String.valueOf(meter2TodayProduction), "kWh"));

            if (log.isInfoEnabled()) {
                log.debug("Calculating meter2 today's production: Last Meter 2 Production = {}, Today's Production = {}", lastMeter2TotalProduction, meter2TodayProduction);
            }
        }

        // Calculate final consumption and yield values
        float todayExport = parseFloat(dataMap.getOrDefault("solax_today_feedin_energy", new AbstractMap.SimpleEntry<>("0", "kWh")).getKey());
        // This reads solax_today_feedin_energy after the computeIfAbsent above, so it uses the
        // reported or derived value. For example, a yield of 20 plus meter2 2 minus export 8 plus
        // off-grid 1 gives 15.0.
        dataMap.put("solax_today_self_consumed_yield", new AbstractMap.SimpleEntry<>(String.valueOf((todayYield + meter2TodayProduction - todayExport) + todayOffGridYield), "kWh"));

        float todayGridToBattery = parseFloat(dataMap.getOrDefault("solax_today_battery_grid_charge_energy", new AbstractMap.SimpleEntry<>("0", "kWh")).getKey());
        float todayImport = parseFloat(dataMap.getOrDefault("solax_today_consumption", new AbstractMap.SimpleEntry<>("0", "kWh")).getKey());
        // This reads today's consumption after the computeIfAbsent above and subtracts the energy
        // the grid sent to the battery. For example, 13.5 - 4.0 gives 9.5.
        dataMap.put("solax_today_grid_to_house", new AbstractMap.SimpleEntry<>(String.valueOf(todayImport - todayGridToBattery), "kWh"));

        if (log.isInfoEnabled()) {
            // This get cannot return null, because the entry was put just above.
            log.debug("Final consumption and yield values: Self-consumed Yield = {}", dataMap.get("solax_today_self_consumed_yield").getKey());
        }

        // Reset daily values
        resetDailyValues(dataMap, infoDataManagerService, totalConsumption, totalFeedin, inverter);
    }

    /**
     * The date comes from LocalDate.now() in the system default zone and is compared as text
     * against the stored "yyyy-MM-dd" value. A missing record also triggers the reset. This method
     * writes only to dataMap and stores nothing through the service.
     */
    public static void resetDailyValues(HashMap<String, Map.Entry<String, String>> dataMap, InfoDataManagerService infoDataManagerService, float totalConsumption, float totalFeedin, Inverter inverter) {
        LocalDate today = LocalDate.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String formattedDate = today.format(formatter);

        InfoData dailyYieldsRestarted = infoDataManagerService.getInfoDataForInverter(inverter, "daily_yields_restarted");

        if (dailyYieldsRestarted == null || !dailyYieldsRestarted.getDataValue().equals(formattedDate)) {
            if (log.isInfoEnabled()) {
                log.debug("Resetting daily yields restarted values.");
            }

            resetDailyValues(dataMap, formattedDate, totalConsumption, totalFeedin, inverter);
        }
    }

    /**
     * Today's feed-in and consumption become "0", and the current totals become the new baselines
     * under the keys that performCalculations reads as last_total_*. The meter2 baseline copies
     * the raw meter2 value string, or "0" when it is missing.
     */
    public static void resetDailyValues(Map<String, Map.Entry<String, String>> dataMap, String formattedDate, float totalConsumption, float totalFeedin, Inverter inverter) {
        // The unit "-" marks an entry that holds a date rather than a measurement.
        dataMap.put("daily_yields_restarted", new AbstractMap.SimpleEntry<>(formattedDate, "-"));
        dataMap.put("solax_today_feedin_energy", new AbstractMap.SimpleEntry<>("0", "kWh"));
        dataMap.put("solax_today_consumption", new AbstractMap.SimpleEntry<>("0", "kWh"));
        dataMap.put("last_total_consumption", new AbstractMap.SimpleEntry<>(String.valueOf(totalConsumption), "kWh"));
        dataMap.put("last_total_feedin", new AbstractMap.SimpleEntry<>(String.valueOf(totalFeedin), "kWh"));
        dataMap.put("last_meter2_total_production", new AbstractMap.SimpleEntry<>(dataMap.getOrDefault("solax_meter2_total_production", new AbstractMap.SimpleEntry<>("0", "kWh")).getKey(), "kWh"));
    }

    /**
     * Values above 32767 are shifted down by 65535, so 40000 becomes -25535, while 32767 and
     * anything below are returned unchanged.
     */
    private static float toSigned(float val) {

        if (val > 32767) {
            return val - 65535;
        } else {
            return val;
        }
    }

    /**
     * A null value gives 0 without a warning. Text that Float.parseFloat rejects is logged and
     * also gives 0, so a bad reading cannot stop the calculations.
     */
    private static float parseFloat(String value) {
        try {
            return (value != null) ? Float.parseFloat(value) : 0f;
        } catch (NumberFormatException e) {
            log.warn("Could not convert value: {} to float.", value);
            return 0f;
        }
    }

}
