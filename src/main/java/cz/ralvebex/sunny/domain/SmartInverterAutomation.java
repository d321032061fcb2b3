/*
 * Persisted automation rule for inverters, stored in the smart_inverter_automations table. It has
 * on/off flags for charging, grid use, export limiting and forced discharge, plus a price
 * threshold and a daily time window for the price-driven actions. The rule links to the inverters
 * it applies to and to the device settings that act as its conditions, and both sets are loaded
 * together with the entity. Identity rests only on the database id.
 */
package cz.ralvebex.sunny.domain;

import com.fasterxml.jackson.annotation.JsonFormat;

import cz.ralvebex.sunny.domain.inverter.Inverter;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.UpdateTimestamp;

@Getter
@Setter
@Entity
@Table(name = "smart_inverter_automations")
public class SmartInverterAutomation {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String automationName;

    @NotNull
    private boolean exportLimitEnabled = false;

    @NotNull
    private boolean forceDischargeEnabled = false;

    @NotNull
    private boolean useGridEnabled = false;

    @NotNull
    private boolean chargeEnabled = false;

    private float chargeLimitPrice;

    /**
     * The field keeps its own name in Java but is stored in the chargeXHours column; the column
     * default of 0 fills rows inserted without a value.
     */
    @Column(name = "chargeXHours", columnDefinition = "INTEGER DEFAULT 0")
    private int chargeX15MinIntervals;

    @Column(name = "dischargeXHours", columnDefinition = "INTEGER DEFAULT 0")
    private int dischargeX15MinIntervals;

    /**
     * JSON reads and writes this time as hours and minutes only, so any seconds are dropped when
     * serialized. The default 00:00 to 23:59 window covers the whole day except its last minute.
     */
    @JsonFormat(pattern = "HH:mm")
    @Column(columnDefinition = "TIME DEFAULT '00:00'")
    private LocalTime chargeStartTime = LocalTime.of(0, 0);

    @JsonFormat(pattern = "HH:mm")
    @Column(columnDefinition = "TIME DEFAULT '23:59'")
    private LocalTime chargeEndTime = LocalTime.of(23, 59);

    @Column(columnDefinition = "FLOAT DEFAULT 0.0")
    private float exportLimitPrice = 0;

    @JsonFormat(pattern = "HH:mm")
    @Column(columnDefinition = "TIME DEFAULT '00:00'")
    private LocalTime exportLimitStartTime = LocalTime.of(0, 0);

    @JsonFormat(pattern = "HH:mm")
    @Column(columnDefinition = "TIME DEFAULT '23:59'")
    private LocalTime exportLimitEndTime = LocalTime.of(23, 59);

    @Column(columnDefinition = "FLOAT DEFAULT 0.0")
    private float forceDischargePrice = 0;

    @JsonFormat(pattern = "HH:mm")
    @Column(columnDefinition = "TIME DEFAULT '00:00'")
    private LocalTime forceDischargeStartTime = LocalTime.of(0, 0);

    @JsonFormat(pattern = "HH:mm")
    @Column(columnDefinition = "TIME DEFAULT '23:59'")
    private LocalTime forceDischargeEndTime = LocalTime.of(23, 59);

    private boolean testMode = false;

    /**
     * Hibernate sets this on insert and on every update, so callers do not assign it.
     */
    @UpdateTimestamp
    private LocalDateTime lastModified;

    /**
     * Eager fetch loads the linked inverters with each automation. DETACH cascade only propagates
     * detaching, so saving or deleting an automation does not save or delete inverters.
     */
    @ManyToMany(fetch = FetchType.EAGER, cascade = CascadeType.DETACH)
    @JoinTable(
            name = "inverter_smartinverterautomation",
            joinColumns = @JoinColumn(name = "smartinverterautomation_id"),
            inverseJoinColumns = @JoinColumn(name = "inverter_id"))
    private Set<Inverter> invertersApplied;

    /**
     * No cascade is set, so linked device settings must already be persisted before they are
     * attached here.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(
            name = "devicesetting_smartinverterautomation",
            joinColumns = @JoinColumn(name = "smartinverterautomation_id"),
            inverseJoinColumns = @JoinColumn(name = "devicesetting_id"))
    private Set<DeviceSetting> automationConditions;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SmartInverterAutomation that)) {
            return false;
        }
        // Only the id is compared, so two instances that have not been saved yet (both ids null)
        // count as equal.
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        // Hashes only the id to stay consistent with equals.
        return Objects.hash(getId());
    }
}
