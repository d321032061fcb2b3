/*
 * Registers as a data collector whose collectData yields no entries, and provides a static check
 * of whether a time of day lies within a range, where ranges may wrap past midnight.
 */
package cz.ralvebex.sunny.services.automation;

import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import cz.ralvebex.sunny.services.collectors.DataCollectorAbstractService;
import cz.ralvebex.sunny.services.collectors.energyPricesCollectors.DataCollectorEnergyPricesCs;
import cz.ralvebex.sunny.services.modbus.ModbusServiceFactory;

import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class LimitExportWhenSpotPriceLow extends DataCollectorAbstractService {
    private final EventEntryManagerService eventEntryManagerService;
    private final SunnyConfigurationService sunnyConfigurationService;
    private final ModbusServiceFactory modbusServiceFactory;
    private final DataCollectorEnergyPricesCs dataCollectorEnergyPricesCs;
    private final InverterCloudController inverterCloudController;

    @Autowired
    public LimitExportWhenSpotPriceLow(DataCollectorEnergyPricesCs dataCollectorEnergyPricesCs, SunnyConfigurationService sunnyConfigurationService, ModbusServiceFactory modbusServiceFactory, InfoDataManagerService infoDataManagerService, EventEntryManagerService eventEntryManagerService, InverterCloudController inverterCloudController) {
        super(infoDataManagerService);
        this.modbusServiceFactory = modbusServiceFactory;
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.dataCollectorEnergyPricesCs = dataCollectorEnergyPricesCs;
        this.inverterCloudController = inverterCloudController;
        this.eventEntryManagerService = eventEntryManagerService;
    }

    @Scheduled(cron = "15 0 * * * *")
    public void limitExportWhenSpotPriceLow() {
    }

    /**
     * Integer division truncates toward zero: 1234 gives 123 and -15 gives -1.
     */
    private static int getExportLimitDiv10(int exportLimitInt) {
        return exportLimitInt / 10;
    }

    @Override
    public HashMap<String, Map.Entry<String, String>> collectData() {
        // A fresh empty map on each call, so this collector reports nothing.
        return new HashMap<>();
    }

    /**
     * Check if a time is between two times, can be used for exclude times checks etc
     * @param timeToCheck something like 21:15
     * @param startTime something like 13:00
     * @param endTime something like 15:00
     * @return true if in time, false if out of time
     */
    public static boolean isTimeBetween(LocalTime timeToCheck, LocalTime startTime, LocalTime endTime) {
        // Both ends are inclusive. When start precedes end, the time must lie between them, so
        // 14:00 is inside 13:00 to 15:00. Otherwise the range wraps past midnight: with 22:00 to
        // 06:00, both 23:00 and 05:00 are inside and 12:00 is not. If start equals end, the else
        // branch matches every time, because any time is either not before start or not after end.
        if (startTime.isBefore(endTime)) {
            return !timeToCheck.isBefore(startTime) && !timeToCheck.isAfter(endTime);
        } else {
            return !timeToCheck.isBefore(startTime) || !timeToCheck.isAfter(endTime);
        }
    }
}
