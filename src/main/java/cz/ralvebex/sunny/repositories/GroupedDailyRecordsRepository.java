/*
 * Runs named JPA queries that return daily records grouped by month or by year over a date range.
 */
package cz.ralvebex.sunny.repositories;

import cz.ralvebex.sunny.domain.GroupedDailyRecords;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface GroupedDailyRecordsRepository extends CrudRepository<GroupedDailyRecords, Long> {


    /**
     * Runs the named query GroupedDailyRecords.findAllGroupedByMonth, binding fromDate and toDate
     * to its :fromDate and :toDate parameters.
     */
    @Query(name = "GroupedDailyRecords.findAllGroupedByMonth")
    List<GroupedDailyRecords> findAllGroupedByMonth(@Param("fromDate") LocalDate fromDate, @Param("toDate") LocalDate toDate);


    /**
     * Binds parameters as the monthly method does, but runs the yearly named query.
     */
    @Query(name = "GroupedDailyRecords.findAllGroupedByYear")
    List<GroupedDailyRecords> findAllGroupedByYear(@Param("fromDate") LocalDate fromDate, @Param("toDate") LocalDate toDate);
}
