package cz.ralvebex.sunny.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Runtime state of one device; owns the foreign key to it. Runtimes are whole minutes.
 */
@Data
@Entity
@NoArgsConstructor
@Table(name = "device_statuses")
public class DeviceStatus {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Stored as the constant name: reordering the constants is harmless, but renaming one leaves
     * existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private OperationStatus currentState;
    /**
     * Null until the first successful switch. While it is null, switching off adds no runtime.
     */
    private LocalDateTime lastStateChange;
    private boolean manualOverride;
    private LocalDateTime overriddenUntil;
    /**
     * Null before the first daily reset, so the first dailyReset call always runs.
     */
    private LocalDate dailyResetHappened;
    /**
     * Meter total stored at the last day boundary.
     */
    private float lastDayTotalConsumption;
    private float currentConsumption;
    private float todayConsumption;
    private float totalConsumption;
    private float temperature;
    /**
     * Set back to 0 when the device switches off.
     */
    private long currentRuntime;
    private long todayRuntime;

    // Back-reference kept out of JSON, equals, hashCode and toString, so none of them loops
    // through the device.
    @OneToOne
    @JoinColumn(name = "device_id")
    @JsonIgnore
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private Device device;

    public enum OperationStatus {
        ON,
        OFF,
        ERROR
    }
}
