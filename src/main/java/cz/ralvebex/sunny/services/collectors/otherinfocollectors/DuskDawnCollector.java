/*
 * Computes today's sunrise and sunset for the configured latitude and longitude with
 * commons-suncalc, in the system's default time zone. It runs every ten minutes after the previous
 * run ends. The times are saved as local clock strings under today_dawn_time and today_dusk_time.
 * If either event is not found, nothing is written for that run. A setting that cannot be parsed,
 * or any other exception, prints a hint and returns an empty map.
 */
package cz.ralvebex.sunny.services.collectors.otherinfocollectors;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import cz.ralvebex.sunny.services.collectors.DataCollectorAbstractService;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import org.shredzone.commons.suncalc.SunTimes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class DuskDawnCollector extends DataCollectorAbstractService {

    private static final Logger log = LoggerFactory.getLogger(DuskDawnCollector.class);

    private final SunnyConfigurationService sunnyConfigurationService;

    @Autowired
    public DuskDawnCollector(InfoDataManagerService infoDataManagerService, SunnyConfigurationService sunnyConfigurationService) {
        super(infoDataManagerService);
        this.sunnyConfigurationService = sunnyConfigurationService;
    }

    /**
     * fixedDelay counts 600000 ms from the end of the previous run, not from its start.
     */
    @Scheduled(fixedDelay = 600000 ) // každých 10 minut
    public void scheduledCollection() {
        collectData();
    }

    @Override
    public HashMap<String, Map.Entry<String, String>> collectData() {
        // Get the latitude and longitude from the settings

        try {
            // Double.parseDouble throws on a null or non-numeric setting; the catch below handles
            // both cases.
            double longitude = Double.parseDouble(sunnyConfigurationService.getSetting("longitude"));
            double  latitude = Double.parseDouble( sunnyConfigurationService.getSetting("latitude"));


            // Get today's date
            ZoneId zoneId = ZoneId.systemDefault();
            // The same system default zone is used to read the current date and as the zone of the
            // computed times.
            ZonedDateTime date = ZonedDateTime.now(zoneId);

            NicePrinter.nicePrint("Calculating dusk and dawn from data: lat=" + latitude + "; long=" + longitude + "; time: " + date.toLocalDateTime().toString(), sunnyConfigurationService.getSetting("debug_mode"));

            // Compute the sunrise and sunset using sun-calc, searching from today's midnight so
            // that a rise or set already passed today is still today's
            SunTimes times =
                    SunTimes.compute()
                            .on(date.truncatedTo(ChronoUnit.DAYS))
                            .at(latitude, longitude)
                            .timezone(zoneId)
                            .fullCycle()
                            .execute();

            HashMap<String, Map.Entry<String, String>> dataMap = new HashMap<>();


            ZonedDateTime localDawn = times.getRise();
            ZonedDateTime localDusk = times.getSet();

            // getRise or getSet can be null when the sun does not rise or set in the searched day,
            // as in polar day or night. In that case neither key is written, even if the other
            // time exists.
            if (localDawn != null && localDusk != null) {
               //to get string of time with hour, minute and second
                String dawnTimeRounded = localDawn.toLocalTime().truncatedTo(ChronoUnit.SECONDS).toString();
                String duskTimeRounded = localDusk.toLocalTime().truncatedTo(ChronoUnit.SECONDS).toString();

                dataMap.put("today_dusk_time", new AbstractMap.SimpleEntry<>(duskTimeRounded, ""));
                dataMap.put("today_dawn_time", new AbstractMap.SimpleEntry<>(dawnTimeRounded, ""));
            }

            // saveinfodata is called even when the map is empty.
            saveinfodata(dataMap);
            return dataMap;
        } catch (Exception e) {

            // Whatever the exception was, the message always points at the coordinates.
            NicePrinter.nicePrint("DuskDawnCollector: latitude or longitude is probably not set. Please set it in the settings.", sunnyConfigurationService.getSetting("debug_mode"));

            return new HashMap<>();
        }
    }
}
