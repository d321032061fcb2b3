package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.DailyRecord;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.repositories.DailyRecordRepository;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DailyRecordManagerServiceTest extends SunnyContextTest {

    @Autowired
    DailyRecordManagerService dailyRecordManagerService;
    @Autowired
    DailyRecordRepository dailyRecordRepository;
    @Autowired
    InfoDataManagerService infoDataManagerService;

    @Test
    void saveDailyRecordWritesTheDaysConsumptionAndBalance() {
        // 15 kWh self-consumed + 6 kWh from the grid - 1 kWh of it into the battery: 20 kWh used, 5 of them from the grid.
        Map<String, String> today = Map.of("solax_today_self_consumed_yield", "15", "solax_today_consumption", "6",
                "solax_today_battery_grid_charge_energy", "1");
        // The readings must exist while saveDailyRecord runs. They are removed even if it throws.
        today.forEach((key, value) -> infoDataManagerService.save(new InfoData(key, value, "kWh", 600), false));
        try {
            dailyRecordManagerService.saveDailyRecord();
        } finally {
            today.keySet().forEach(infoDataManagerService::deleteByDataKey);
        }
        // Before 02:00 the record belongs to the day before.
        LocalDate day = LocalDateTime.now().getHour() < 2 ? LocalDate.now().minusDays(1) : LocalDate.now();
        DailyRecord record = dailyRecordRepository.findByDate(day);
        assertEquals(20f, record.getTotalConsumption());
        // 15 of the 20 kWh used came from the site's own production, which is 75 percent.
        assertEquals(75, record.getBalance());
    }
}
