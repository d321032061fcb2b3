package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.DailyRecord;
import cz.ralvebex.sunny.repositories.DailyRecordRepository;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

import java.time.LocalDate;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Checks the statistics page and the JSON of daily records, plain and grouped.
 */
class GetDailyRecordsControllerTest extends SunnyContextTest {

    @Autowired
    MockMvc mockMvc;
    @Autowired
    DailyRecordRepository dailyRecordRepository;

    @Test
    void statisticsPageAndRecordsByDayMonthAndYearWithIsoDates() throws Exception {
        mockMvc.perform(get("/statistics")).andExpect(status().isOk());
        DailyRecord record = new DailyRecord();
        record.setDate(LocalDate.of(2019, 3, 15));
        record.setPanelEnergy(12.5f);
        dailyRecordRepository.save(record);

        // Dates go in as ISO yyyy-MM-dd, and the range 1 to 31 March holds exactly the one record
        // from the 15th, which comes back as an ISO string.
        mockMvc.perform(get("/getdailyrecords").param("startDate", "2019-03-01").param("endDate", "2019-03-31"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(1))
                .andExpect(jsonPath("$[0].date").value("2019-03-15"));
        // Grouped by month over 2019, March comes back as month 3 holding the single record's
        // 12.5.
        mockMvc.perform(get("/getdailyrecords").param("startDate", "2019-01-01").param("endDate", "2019-12-31")
                        .param("groupBy", "month"))
                .andExpect(jsonPath("$[0].month").value(3))
                .andExpect(jsonPath("$[0].panelEnergy").value(12.5));
        mockMvc.perform(get("/getdailyrecords").param("startDate", "2019-01-01").param("endDate", "2019-12-31")
                        .param("groupBy", "year"))
                .andExpect(jsonPath("$[0].year").value(2019));
    }
}
