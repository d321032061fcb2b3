package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.repositories.DailyRecordRepository;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.time.LocalDate;
import java.time.LocalDateTime;

import static org.junit.jupiter.api.Assertions.assertNotNull;

class DailyRecordManagerServiceTest extends SunnyContextTest {

    @Autowired
    DailyRecordManagerService dailyRecordManagerService;
    @Autowired
    DailyRecordRepository dailyRecordRepository;

    @Test
    void saveDailyRecordWritesTheDaysRecord() {
        dailyRecordManagerService.saveDailyRecord();
        // Before 02:00 the record belongs to the day before.
        LocalDate day = LocalDateTime.now().getHour() < 2 ? LocalDate.now().minusDays(1) : LocalDate.now();
        assertNotNull(dailyRecordRepository.findByDate(day));
    }
}
