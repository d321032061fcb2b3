/*
 * Drives the spot-price collector on a schedule. The constructor runs one collection at bean
 * creation. A cron job repeats it every quarter hour. A fixed-delay check forces an extra
 * collection when the stored current price has lost validity. "Czech OTE" is the only registered
 * and selected source.
 */
package cz.ralvebex.sunny.services.collectors.energyPricesCollectors;

import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class DataCollectorEnergyPricesManager {

    private final SunnyConfigurationService sunnyConfigurationService;

    private final DataCollectorEnergyPricesCs dataCollectorEnergyPricesCs;

    private final String energyPricesService;

    /**
     * Public list of source names; it only ever holds "Czech OTE".
     */
    public final List<String> energyPricesServices = new ArrayList<>();

    private final EventEntryManagerService eventEntryManagerService;

    private final InfoDataManagerService infoDataManagerService;

    @Autowired
    public DataCollectorEnergyPricesManager(EventEntryManagerService eventEntryManagerService, SunnyConfigurationService sunnyConfigurationService, DataCollectorEnergyPricesCs dataCollectorEnergyPricesCs, InfoDataManagerService infoDataManagerService) {


        this.sunnyConfigurationService = sunnyConfigurationService;
        this.dataCollectorEnergyPricesCs = dataCollectorEnergyPricesCs;
        this.infoDataManagerService = infoDataManagerService;
        this.eventEntryManagerService =  eventEntryManagerService;

        energyPricesServices.add("Czech OTE");
        energyPricesService = "Czech OTE";
        if (energyPricesService.equals("Czech OTE")) {
            // Runs during construction, so prices are stored before any schedule fires;
            // collectData catches its own exceptions, so a failed fetch does not abort bean
            // creation.
            dataCollectorEnergyPricesCs.collectData();
        }



    }

    /**
     * Spring six-field cron: second 0 of minutes 0, 15, 30 and 45 of every hour, in step with the
     * 15-minute price intervals.
     */
    @Scheduled(cron = "0 0/15 * * * *")
    public void collectEnergyPrices() {

        if (energyPricesService.equals("Czech OTE")) {
            dataCollectorEnergyPricesCs.collectData();
        }
    }

    // Re-collects prices when the stored current price is no longer valid
    @Scheduled(fixedDelay = 323350L)
    public void checkValidity() {

        // Runs 323350 ms (about 5 min 23 s) after the previous run ends. Only "none" stops it
        // here; other collector values go on, and collectData applies its own "cz_ote" check.
        String spotPricesCollector = sunnyConfigurationService.GetConfiguration().getSpotPricesCollector();
        if (spotPricesCollector.equals("none")) {
            return;
        }

        // A collection is forced only when the record exists and isValid reports false; a missing
        // record triggers nothing.
        if (infoDataManagerService.findByDataKey("electricity_price_current_hour") != null) {
            if (!infoDataManagerService.findByDataKey("electricity_price_current_hour").isValid()) {
                eventEntryManagerService.raiseEvent("ELECTRICITY PRICE: Current hour price is not valid, trying to collect data.", EventEntry.EventType.WARNING);
                collectEnergyPrices();
            }
        }
    }

}
