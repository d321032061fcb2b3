package cz.ralvebex.sunny.services.collectors.otherinfocollectors;

import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.collectors.DataCollectorAbstractService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Publishes the current local date and time as separate info values. Every value is read from the
 * system default clock and zone.
 */
@Service
public class DataCollectorDayMonth extends DataCollectorAbstractService {

    InfoDataManagerService infoDataManagerService ;

    @Autowired
    public DataCollectorDayMonth(InfoDataManagerService infoDataManagerService) {
        super(infoDataManagerService);
    }

    /**
     * The six-field cron with all stars fires every second, so the second-of-minute value is
     * refreshed each tick.
     */
    @Scheduled(cron = "* * * * * *" ) // pravidelné spouštění
    public void scheduledCollection() {
        collectData();
    }

    @Override
    public HashMap<String, Map.Entry<String, String>> collectData() {
        // Získání aktuálního data
        LocalDateTime currentDateTime = LocalDateTime.now();
        LocalDate currentDate = currentDateTime.toLocalDate();
        // Date and time come from one reading of the clock, so around midnight both belong to the
        // same day.
        LocalTime currentTime = currentDateTime.toLocalTime();

        // Získání informací
        int month = currentDate.getMonthValue(); // Měsíc v roce (1 - 12)
        int dayOfWeek = currentDate.getDayOfWeek().getValue(); // Den v týdnu (1 = Pondělí, 7 = Neděle)
        int dayOfMonth = currentDate.getDayOfMonth(); // Den v měsíci (1 - 31)

        // Získání aktuálního času
        int hour = currentTime.getHour(); // Hodiny (0 - 23)
        int minute = currentTime.getMinute(); // Minuty (0 - 59)
        int second = currentTime.getSecond(); // Sekundy (0 - 59)

        // Uložení dat do reprezentace InfoData
        saveinfodata(new InfoData("date_day_of_the_month", Integer.toString(dayOfMonth), "", 88000));
        saveinfodata(new InfoData("date_day_of_the_week", Integer.toString(dayOfWeek), "", 88000));
        saveinfodata(new InfoData("date_month_of_the_year", Integer.toString(month), "", 88000));

        saveinfodata(new InfoData("time_hour_of_the_day", Integer.toString(hour), "h", 88000));
        saveinfodata(new InfoData("time_minute_of_the_hour", Integer.toString(minute), "m", 88000));
        saveinfodata(new InfoData("time_second_of_the_minute", Integer.toString(second), "s", 88000));

        // Vytvoření mapy pro vrácení dat
        // Always returns an empty map; the values reach callers only through the saved info data.
        return new HashMap<>();
    }
}
