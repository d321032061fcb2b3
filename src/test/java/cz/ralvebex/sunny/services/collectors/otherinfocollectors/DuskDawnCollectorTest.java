package cz.ralvebex.sunny.services.collectors.otherinfocollectors;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import org.junit.jupiter.api.Test;
import org.shredzone.commons.suncalc.SunTimes;
import org.springframework.beans.factory.annotation.Autowired;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;

import static org.assertj.core.api.Assertions.assertThat;

class DuskDawnCollectorTest extends SunnyContextTest {

    @Autowired
    DuskDawnCollector collector;
    @Autowired
    InfoDataManagerService infoDataManagerService;
    @Autowired
    SunnyConfigurationService sunnyConfigurationService;

    @Test
    void sunriseAndSunsetOnTheEquatorAt45EastAreAboutThreeAndFifteenUtc() {
        String lat = sunnyConfigurationService.getSetting("latitude");
        String lon = sunnyConfigurationService.getSetting("longitude");
        TimeZone zone = TimeZone.getDefault();
        try {
            // On the equator the day lasts 12 h all year; 45 degrees east puts solar noon near 09:00 UTC.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            sunnyConfigurationService.saveSetting("latitude", "0");
            sunnyConfigurationService.saveSetting("longitude", "45");

            collector.scheduledCollection();

            LocalTime dawn = LocalTime.parse(infoDataManagerService.findByDataKey("today_dawn_time").getDataValue());
            LocalTime dusk = LocalTime.parse(infoDataManagerService.findByDataKey("today_dusk_time").getDataValue());
            // A 25-minute margin covers the equation of time, which moves solar noon by up to
            // about a quarter hour over the year.
            assertThat(dawn).isBetween(LocalTime.of(2, 35), LocalTime.of(3, 25));
            assertThat(dusk).isBetween(LocalTime.of(14, 35), LocalTime.of(15, 25));
        } finally {
            TimeZone.setDefault(zone);
            sunnyConfigurationService.saveSetting("latitude", lat);
            sunnyConfigurationService.saveSetting("longitude", lon);
        }
    }

    @Test
    void lateInTheDayTodaysSunriseAndSunsetAreKept() {
        String lat = sunnyConfigurationService.getSetting("latitude");
        String lon = sunnyConfigurationService.getSetting("longitude");
        TimeZone zone = TimeZone.getDefault();
        try {
            // A zone where it is now 21:xx, at a longitude where its noon is solar noon, so today's
            // rise and set have both passed.
            int offset = Math.floorMod(21 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
            ZoneId zoneId = ZoneOffset.ofHours(offset);
            TimeZone.setDefault(TimeZone.getTimeZone(zoneId));
            sunnyConfigurationService.saveSetting("latitude", "50");
            // 15 degrees per hour, so local clock noon is near solar noon.
            sunnyConfigurationService.saveSetting("longitude", String.valueOf(15 * offset));

            collector.scheduledCollection();

            // Expected times come from the same library for today's local date, truncated to
            // seconds as the stored values are; tomorrow's times must not be stored.
            SunTimes today = SunTimes.compute().on(LocalDate.now(zoneId).atStartOfDay(zoneId))
                    .at(50, 15 * offset).timezone(zoneId).fullCycle().execute();
            assertThat(infoDataManagerService.findByDataKey("today_dawn_time").getDataValue())
                    .isEqualTo(today.getRise().toLocalTime().truncatedTo(ChronoUnit.SECONDS).toString());
            assertThat(infoDataManagerService.findByDataKey("today_dusk_time").getDataValue())
                    .isEqualTo(today.getSet().toLocalTime().truncatedTo(ChronoUnit.SECONDS).toString());
        } finally {
            TimeZone.setDefault(zone);
            sunnyConfigurationService.saveSetting("latitude", lat);
            sunnyConfigurationService.saveSetting("longitude", lon);
        }
    }
}
