/*
 * Drives several collectors on independent Spring @Scheduled delays: every second it bumps a cycle
 * counter and runs the day/month collector, every 5 seconds device load, every 30 seconds
 * community sharing, and hourly the weather forecast. Each task catches its own exceptions and
 * turns them into error events. All collaborators arrive through the constructor, and Lombok's
 * @Data adds accessors for the fields.
 */
package cz.ralvebex.sunny.services.collectors;

import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import cz.ralvebex.sunny.services.collectors.inverterCollectors.DataCollectorInverterSolaxApi;
import cz.ralvebex.sunny.services.collectors.inverterCollectors.DataCollectorInverterSolaxModbus;
import cz.ralvebex.sunny.services.collectors.otherinfocollectors.DataCollectorDayMonth;
import cz.ralvebex.sunny.services.collectors.otherinfocollectors.DataCollectorWeatherForecast;
import cz.ralvebex.sunny.services.collectors.otherinfocollectors.DeviceLoadCollector;
import cz.ralvebex.sunny.services.datasenders.SunnyHomeOnlineDataSender;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Data
public class DataCollectorsManagerService {
    
    DataCollectorInverterSolaxModbus dataCollectorInverterSolaxModbus;
    DataCollectorInverterSolaxApi dataCollectorInverterSolaxApi;
    DataCollectorWeatherForecast dataCollectorWeatherForecast;
    SunnyConfigurationService sunnyConfigurationService;
    EventEntryManagerService eventEntryManagerService;
    DataCollectorDayMonth dataCollectorDayMonth;
    SunnyHomeOnlineDataSender sunnyHomeOnlineDataSender;
    CommunitySharingCollector communitySharingCollector;
    DeviceLoadCollector deviceLoadCollector;

    /**
     * Incremented at the start of every one-second cycle, before the day/month collection, so
     * cycles whose collection throws are counted too.
     */
    private float periodCounter = 0;

    @Autowired
    public DataCollectorsManagerService(SunnyHomeOnlineDataSender sunnyHomeOnlineDataSender, DataCollectorDayMonth dataCollectorDayMonth, EventEntryManagerService eventEntryManagerService, DataCollectorInverterSolaxModbus dataCollectorInverterSolaxModbus, DataCollectorInverterSolaxApi dataCollectorInverterSolaxApi, SunnyConfigurationService sunnyConfigurationService, CommunitySharingCollector communitySharingCollector, DeviceLoadCollector deviceLoadCollector, DataCollectorWeatherForecast dataCollectorWeatherForecast) {
        
        // Inverter data collectors
        this.dataCollectorInverterSolaxApi = dataCollectorInverterSolaxApi;
        this.dataCollectorInverterSolaxModbus = dataCollectorInverterSolaxModbus;

        // other required services
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.eventEntryManagerService = eventEntryManagerService;

        this.dataCollectorDayMonth = dataCollectorDayMonth;
        this.sunnyHomeOnlineDataSender = sunnyHomeOnlineDataSender;

        // other collectors
        this.communitySharingCollector = communitySharingCollector;
        this.deviceLoadCollector = deviceLoadCollector;

        // weather
        this.dataCollectorWeatherForecast = dataCollectorWeatherForecast;
    }

    // The main Data Collection manager
    @Scheduled(fixedDelay = 1000) // Run 1 second (1000 milliseconds) after last task
    private void ManageDataCollection() {

        // fixedDelay is measured from the end of the previous run, so a slow day/month collection
        // delays the next cycle instead of overlapping it.
        try {

            // main cycle counter
            this.periodCounter++;

            // collect day and month data
            this.dataCollectorDayMonth.collectData();
            
        } catch (Exception e) {
            // Only e.getMessage() is recorded; the counter has already been incremented for this
            // cycle.
            eventEntryManagerService.raiseEvent("DATA COLLECTING: There was an issue with data collection: " + e.getMessage(), EventEntry.EventType.ERROR, 60);
        }

    }
    
    /**
     * Actual spacing is 30 seconds plus the run time, because the delay starts when the previous
     * run finishes.
     */
    @Scheduled(fixedDelay = 1000 * 30) // Run every 30 seconds
    private void collectCommunityData() {

        try {
            // do the data collection at 30 second intervals
            this.communitySharingCollector.collectData();
            
        } catch (Exception e) {
            eventEntryManagerService.raiseEvent("COMMUNITY SHARING COLLECTING: There was an issue with data collection: " + e.getMessage(), EventEntry.EventType.ERROR, 60);
        }

    }

    /**
     * This is the shortest collector interval here, and its runs are spaced 5 seconds after each
     * completed run.
     */
    @Scheduled(fixedDelay = 1000 * 5) // Run every 5 seconds
    private void collectLocalData() {

        try {
            // do the data collection at 5 second intervals
            this.deviceLoadCollector.collectData();
            
        } catch (Exception e) {
            eventEntryManagerService.raiseEvent("SYSTEM DATA COLLECTING: There was an issue with data collection: " + e.getMessage(), EventEntry.EventType.ERROR, 60);
        }

    }

    /**
     * The hourly delay counts from startup and from each run's end, not from wall-clock hour
     * boundaries as the cron schedules of the spot savings collector do.
     */
    @Scheduled(fixedDelay = 1000 * 60 * 60) // Run every hour
    private void collectWeatherData() {

        try {
            // do the data collection at 60 minute intervals
            this.dataCollectorWeatherForecast.collectData();
            
        } catch (Exception e) {
            eventEntryManagerService.raiseEvent("WEATHER DATA COLLECTING: There was an issue with data collection: " + e.getMessage(), EventEntry.EventType.ERROR, 60);
        }

    }

}
