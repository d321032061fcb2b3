/*
 * CRUD repository for per-day records, with lookups by date.
 */
package cz.ralvebex.sunny.repositories;

import cz.ralvebex.sunny.domain.DailyRecord;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DailyRecordRepository extends CrudRepository<DailyRecord, Long> {

    /**
     * Both bounds are inclusive, as with SQL BETWEEN, and results come oldest first.
     */
    List<DailyRecord> findAllByDateBetweenOrderByDateAsc(LocalDate fromDate, LocalDate toDate);

    /**
     * Returns null when no record has that date, and throws if more than one does.
     */
    DailyRecord findByDate(LocalDate date);

    /**
     * Includes fromDate itself and applies no ordering.
     */
    List<DailyRecord> findByDateGreaterThanEqual(LocalDate fromDate);
}
