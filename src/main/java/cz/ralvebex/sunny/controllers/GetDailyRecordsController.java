/*
 * Serves daily records for a date range at /getdailyrecords. Two handlers share the path: a
 * request that has a groupBy parameter goes to the grouped variant, which asks
 * GroupedDailyRecordsRepository for yearly or monthly aggregates. A request without groupBy gets
 * the plain day-by-day list from DailyRecordRepository.
 */
package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.domain.DailyRecord;
import cz.ralvebex.sunny.domain.GroupedDailyRecords;
import cz.ralvebex.sunny.repositories.DailyRecordRepository;
import cz.ralvebex.sunny.repositories.GroupedDailyRecordsRepository;

import java.time.LocalDate;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class GetDailyRecordsController {

    @Autowired
    private DailyRecordRepository dailyRecordRepository;

    @Autowired
    private GroupedDailyRecordsRepository groupedDailyRecordsRepository;

    /**
     * The params condition makes this mapping more specific than the one below, so Spring sends
     * only requests that carry groupBy here.
     */
    @RequestMapping(value = "/getdailyrecords", method = RequestMethod.GET, params = {"groupBy"})
    public List<GroupedDailyRecords> getDailyRecordsWithGroupBy(Model model,
                                                                @RequestParam(required = true) LocalDate startDate,
                                                                @RequestParam(required = true) LocalDate endDate,
                                                                @RequestParam(required = true) String groupBy) {

        // For any groupBy other than exactly "year" or "month" (matched case-sensitively, e.g.
        // "Month" or "week"), neither branch runs and null is returned.
        List<GroupedDailyRecords> results = null;
        if(groupBy.equals("year")) {
            results = groupedDailyRecordsRepository.findAllGroupedByYear(startDate, endDate);
        } else if(groupBy.equals("month")) {
            results = groupedDailyRecordsRepository.findAllGroupedByMonth(startDate, endDate);
        }
        return results;
    }

    @RequestMapping(value = "/getdailyrecords", method = RequestMethod.GET)
    public List<DailyRecord> getDailyRecords(Model model,
                                                                @RequestParam(required = true) LocalDate startDate,
                                                                @RequestParam(required = true) LocalDate endDate) {

        // The derived query takes records whose date lies between the two bounds (inclusive, as
        // SQL BETWEEN) and sorts them oldest first.
        return dailyRecordRepository.findAllByDateBetweenOrderByDateAsc(startDate, endDate);
    }


}
