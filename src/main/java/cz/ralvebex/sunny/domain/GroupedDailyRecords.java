/*
 * Projection that aggregates rows of daily_records into monthly or yearly totals through two named
 * native queries. Both queries return the same column set, and GroupedDailyRecordsMapping passes
 * those columns in order to the twelve-argument constructor. The fields are transient, so nothing
 * is loaded into them by normal column mapping. Energy figures are summed per group, while prices
 * and balance are averaged.
 */
package cz.ralvebex.sunny.domain;

import jakarta.persistence.ColumnResult;
import jakarta.persistence.ConstructorResult;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.NamedNativeQueries;
import jakarta.persistence.NamedNativeQuery;
import jakarta.persistence.SqlResultSetMapping;
import jakarta.persistence.Transient;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@NamedNativeQueries({
        // Each query selects a constant id of 1 so the mapping has an id column and keeps only
        // rows whose raw date lies between :fromDate and :toDate, both included. It derives the
        // period from date with COALESCE, which takes the first non-null result of reading date as
        // epoch milliseconds, as epoch seconds, as a day count from 1970-01-01, or as the value
        // itself. strftime then pulls out the month or year, and CAST turns it into an integer.
        // The yearly query groups on the year alone and returns mon as 0.
        @NamedNativeQuery(name = "GroupedDailyRecords.findAllGroupedByMonth",
                query = "SELECT 1 as id, SUM(total_consumption) AS total_consumption, SUM(grid_consumption) AS grid_consumption, " +
                        "SUM(grid_feedin) AS grid_feedin, SUM(panel_energy) AS panel_energy, SUM(ac_energy) AS ac_energy, " +
                        "SUM(self_consumed) AS self_consumed, AVG(energy_price_per_kwh) as energy_price_per_kwh, " +
                        "AVG(energy_price_per_kwh_sell) as energy_price_per_kwh_sell, AVG(balance) AS balance, " +
                        "CAST(strftime('%m', COALESCE(datetime(date / 1000.0, 'unixepoch'), " +
                                "datetime(date, 'unixepoch'), date('1970-01-01', date || ' days'), date)) AS INTEGER) AS mon, " +
                        "CAST(strftime('%Y', COALESCE(datetime(date / 1000.0, 'unixepoch'), " +
                                "datetime(date, 'unixepoch'), date('1970-01-01', date || ' days'), date)) AS INTEGER) AS yr " +
                        "FROM daily_records " +
                        "WHERE date >= :fromDate AND date <= :toDate " +
                        "GROUP BY CAST(strftime('%m', COALESCE(datetime(date / 1000.0, 'unixepoch'), " +
                                "datetime(date, 'unixepoch'), date('1970-01-01', date || ' days'), date)) AS INTEGER), " +
                                "CAST(strftime('%Y', COALESCE(datetime(date / 1000.0, 'unixepoch'), " +
                                "datetime(date, 'unixepoch'), date('1970-01-01', date || ' days'), date)) AS INTEGER) " +
                        "ORDER BY yr ASC, mon ASC",
                resultSetMapping = "GroupedDailyRecordsMapping"),
        @NamedNativeQuery(name = "GroupedDailyRecords.findAllGroupedByYear",
                query = "SELECT 1 as id, SUM(total_consumption) AS total_consumption, SUM(grid_consumption) AS grid_consumption, " +
                        "SUM(grid_feedin) AS grid_feedin, SUM(panel_energy) AS panel_energy, SUM(ac_energy) AS ac_energy, " +
                        "SUM(self_consumed) AS self_consumed, AVG(energy_price_per_kwh) as energy_price_per_kwh, " +
                        "AVG(energy_price_per_kwh_sell) as energy_price_per_kwh_sell, AVG(balance) AS balance, " +
                        "0 AS mon, " +
                        "CAST(strftime('%Y', COALESCE(datetime(date / 1000.0, 'unixepoch'), " +
                        "datetime(date, 'unixepoch'), date('1970-01-01', date || ' days'), date)) AS INTEGER) AS yr " +
                        "FROM daily_records " +
                        "WHERE date >= :fromDate AND date <= :toDate " +
                        "GROUP BY CAST(strftime('%Y', COALESCE(datetime(date / 1000.0, 'unixepoch'), " +
                        "datetime(date, 'unixepoch'), date('1970-01-01', date || ' days'), date)) AS INTEGER) " +
                        "ORDER BY yr ASC",
                resultSetMapping = "GroupedDailyRecordsMapping")
})
@SqlResultSetMapping(name = "GroupedDailyRecordsMapping",
        classes = @ConstructorResult(targetClass = GroupedDailyRecords.class,
        columns = {
            @ColumnResult(name = "id", type = Long.class),
            @ColumnResult(name = "total_consumption", type = Float.class),
            @ColumnResult(name = "grid_consumption", type = Float.class),
            @ColumnResult(name = "grid_feedin", type = Float.class),
            @ColumnResult(name = "panel_energy", type = Float.class),
            @ColumnResult(name = "ac_energy", type = Float.class),
            @ColumnResult(name = "self_consumed", type = Float.class),
            @ColumnResult(name = "energy_price_per_kwh", type = Float.class),
            @ColumnResult(name = "energy_price_per_kwh_sell", type = Float.class),
            @ColumnResult(name = "balance", type = Float.class),
            @ColumnResult(name = "mon", type = Integer.class),
            @ColumnResult(name = "yr", type = Integer.class),
        })
)
@Data
@NoArgsConstructor
public class GroupedDailyRecords {
    // Present because an entity needs an identifier, but every row from the queries carries the
    // constant 1, so ids do not tell groups apart.
    @Id
    @GeneratedValue
    private long id;

    // Marked transient so no column of the table is mapped here, and values arrive only through
    // the constructor.
    @Transient
    private float totalConsumption;

    @Transient
    private float gridConsumption;

    @Transient
    private float gridFeedin;

    @Transient
    private float panelEnergy;

    @Transient
    private float acEnergy;

    @Transient
    private float selfConsumed;

    @Transient
    private float energyPricePerKwh;

    @Transient
    private float energyPricePerKwhSell;

    @Transient
    private float balance;

    // Month number from 1 to 12 for monthly groups, and 0 for yearly groups, where the query emits
    // mon as 0.
    @Transient
    private int month;

    @Transient
    private int year;

    // Parameter order must match the ColumnResult order in GroupedDailyRecordsMapping. For a range
    // covering January to March 2024, the monthly query yields three instances with months 1, 2
    // and 3 and year 2024, in that order, and the yearly query over the same range yields one
    // instance with month 0 and year 2024.
    public GroupedDailyRecords(Long id,
                               Float totalConsumption,
                               Float gridConsumption,
                               Float gridFeedin,
                               Float panelEnergy,
                               Float acEnergy,
                               Float selfConsumed,
                               Float energyPricePerKwh,
                               Float energyPricePerKwhSell,
                               Float balance,
                               Integer month,
                               Integer year) {

        this.id = id;
        // Each Float is unboxed into a primitive here, so these arguments must be non-null; only
        // month and year below have a fallback.
        this.totalConsumption = totalConsumption;
        this.gridConsumption = gridConsumption;
        this.gridFeedin = gridFeedin;
        this.panelEnergy = panelEnergy;
        this.acEnergy = acEnergy;
        this.selfConsumed = selfConsumed;
        this.energyPricePerKwh = energyPricePerKwh;
        this.energyPricePerKwhSell = energyPricePerKwhSell;
        this.balance = balance;
        // A null month or year becomes 0, which is also the value the yearly query uses for month.
        this.month = (month != null) ? month : 0;
        this.year = (year != null) ? year : 0;
    }
}
