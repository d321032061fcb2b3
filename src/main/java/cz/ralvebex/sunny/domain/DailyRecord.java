/*
 * JPA entity for the daily_records table holding one day's energy totals, prices and spot-market
 * earnings and savings. Each record is keyed by a generated id and carries a calendar date and the
 * time it was last updated. Lombok generates accessors, equals, hashCode and toString over all
 * fields.
 */
package cz.ralvebex.sunny.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Entity
@Table(name = "daily_records")
public class DailyRecord {

    /**
     * The field is a primitive long, so an unsaved record has id 0 rather than null; Lombok names
     * its accessors getId and setId.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private long Id;

    /**
     * The column defaults of 0 apply only when the schema is generated from these definitions; in
     * Java the primitive fields start at 0 anyway.
     */
    @Column(columnDefinition = "int default 0")
    private int balance;
    @Column(columnDefinition = "float default 0")
    private float totalConsumption;
    @Column(columnDefinition = "float default 0")
    private float gridConsumption;
    @Column(columnDefinition = "float default 0")
    private float gridFeedin;
    @Column(columnDefinition = "float default 0")
    private float panelEnergy;
    @Column(columnDefinition = "float default 0")
    private float acEnergy;
    @Column(columnDefinition = "float default 0")
    private float selfConsumed;
    @Column(columnDefinition = "float default 0")
    private float energyPricePerKwh;
    @Column(columnDefinition = "float default 0")
    private float energyPricePerKwhSell;
    @Column(columnDefinition = "float default 0")
    private float todaySpotEarnings;
    @Column(columnDefinition = "float default 0")
    private float todaySpotEarningsLocalCurrency;
    @Column(columnDefinition = "float default 0")
    private float todaySpotSavingsLocalCurrency;
    @Column(name = "updated_timestamp")
    private LocalDateTime updatedTimestamp;
    private LocalDate date;
}
