/*
 * JPA entity that describes one register write (address, value and an optional original value)
 * targeted at a set of inverters and linked to device settings. It also carries on/off and test
 * flags plus timing counters. Bean Validation annotations bound the numeric and collection fields,
 * but only when a validator runs, since the setters accept any value. Both associations are loaded
 * eagerly through their own join tables, and identity is defined solely by the generated id.
 */
package cz.ralvebex.sunny.domain;

import cz.ralvebex.sunny.domain.inverter.Inverter;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.Size;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.Set;

@Entity
public class InverterAction {

    public enum WriteMode {
        SINGLE, MULTI
    }

    /**
     * The database identity column assigns this value on insert, so it stays null until the entity
     * is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(
            name = "inverter_inverteraction",
            joinColumns = @JoinColumn(name = "inverteraction_id"),
            inverseJoinColumns = @JoinColumn(name = "inverter_id")
    )
    @Size(min = 1, message = "must select at least 1 inverter")
    private Set<Inverter> invertersApplied;
    @Size(min = 3, max = 255)
    public String inverteractionName;
    /**
     * The accepted range is 0 to 300 inclusive, so 300 passes and 301 fails validation.
     */
    @Min(value = 0, message = "must be equal or greater than 0")
    @Max(value = 300, message = "must be equal or less than 300")
    public int registerAddress;
    /**
     * 0 to 65535 is exactly the range of an unsigned 16-bit value (2^16 - 1 = 65535).
     */
    @Min(value = 0, message = "must be equal or greater than 0")
    @Max(value = 65535, message = "must be equal or less than 65535")
    public int registerValue;
    @Min(value = 0, message = "must be equal or greater than 0")
    @Max(value = 65535, message = "must be equal or less than 65535")
    public int originalValue;
    @Column(name = "should_set_original_value", columnDefinition = "BOOLEAN default false")
    public boolean shouldSetOriginalValue;

    /**
     * This is the owning side of the devicesetting_inverteraction join table, and it is also
     * fetched eagerly.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(
            name = "devicesetting_inverteraction",
            joinColumns = @JoinColumn(name = "inverteraction_id"),
            inverseJoinColumns = @JoinColumn(name = "devicesetting_id")
    )
    private Set<DeviceSetting> deviceSettings;

    /**
     * The Java initializer and the column default agree, so a new object and a schema-generated
     * row both start disabled.
     */
    @Column(name = "enabled", columnDefinition = "BOOLEAN default false")
    private boolean enabled = false;
    /**
     * New actions start in test mode, both in Java and in the generated column default.
     */
    @Column(name = "test_mode", columnDefinition = "BOOLEAN default true")
    public boolean testMode = true;

    /**
     * The CURRENT_TIMESTAMP default only applies when an insert omits this column, while the field
     * itself starts as null.
     */
    @Column(name = "last_state_change", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    private LocalDateTime lastStateChange;
    /**
     * These three counters have no unit and no bound checks, and nothing here keeps current
     * between min and max.
     */
    @Column(name = "min_active_time", columnDefinition = "INTEGER default 0")
    public int minActiveTime;
    @Column(name = "max_active_time", columnDefinition = "INTEGER default 0")
    public int maxActiveTime;
    @Column(name = "current_active_time", columnDefinition = "INTEGER default 0")
    public int currentActiveTime;

    public WriteMode writeMode;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because this compares getClass(), any subclass instance, such as a lazy-loading proxy,
        // is never equal to a plain instance with the same id.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        InverterAction that = (InverterAction) o;
        // Equality rests on the generated id alone, so an entity that has not been persisted yet
        // (id still null) equals only itself, which returns true before this line is reached.
        return id != null && id.equals(that.id);
    }

    /**
     * Objects.hash(null) returns 31, so all unsaved instances share that hash. Once an id is
     * assigned the hash changes, and a HashSet filled before persisting can no longer find the
     * element.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public Long getId() {
        return id;
    }

    public Set<Inverter> getInvertersApplied() {
        return invertersApplied;
    }

    public String getInverteractionName() {
        return inverteractionName;
    }

    public int getRegisterAddress() {
        return registerAddress;
    }

    public int getRegisterValue() {
        return registerValue;
    }

    public int getOriginalValue() {
        return originalValue;
    }

    public boolean isShouldSetOriginalValue() {
        return shouldSetOriginalValue;
    }

    public Set<DeviceSetting> getDeviceSettings() {
        return deviceSettings;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public LocalDateTime getLastStateChange() {
        return lastStateChange;
    }

    public int getMinActiveTime() {
        return minActiveTime;
    }

    public int getMaxActiveTime() {
        return maxActiveTime;
    }

    public int getCurrentActiveTime() {
        return currentActiveTime;
    }

    public WriteMode getWriteMode() {
        return writeMode;
    }

    /**
     * Changing the id changes both equals and hashCode, so avoid doing it while the entity sits in
     * a hash-based collection.
     */
    public void setId(final Long id) {
        this.id = id;
    }

    /**
     * The reference is stored as given; later changes the caller makes to that set show up here
     * and in the mapped association.
     */
    public void setInvertersApplied(final Set<Inverter> invertersApplied) {
        this.invertersApplied = invertersApplied;
    }

    public void setInverteractionName(final String inverteractionName) {
        this.inverteractionName = inverteractionName;
    }

    public void setRegisterAddress(final int registerAddress) {
        this.registerAddress = registerAddress;
    }

    public void setRegisterValue(final int registerValue) {
        this.registerValue = registerValue;
    }

    public void setOriginalValue(final int originalValue) {
        this.originalValue = originalValue;
    }

    public void setShouldSetOriginalValue(final boolean shouldSetOriginalValue) {
        this.shouldSetOriginalValue = shouldSetOriginalValue;
    }

    public void setDeviceSettings(final Set<DeviceSetting> deviceSettings) {
        this.deviceSettings = deviceSettings;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setTestMode(final boolean testMode) {
        this.testMode = testMode;
    }

    public void setLastStateChange(final LocalDateTime lastStateChange) {
        this.lastStateChange = lastStateChange;
    }

    public void setMinActiveTime(final int minActiveTime) {
        this.minActiveTime = minActiveTime;
    }

    public void setMaxActiveTime(final int maxActiveTime) {
        this.maxActiveTime = maxActiveTime;
    }

    public void setCurrentActiveTime(final int currentActiveTime) {
        this.currentActiveTime = currentActiveTime;
    }

    public void setWriteMode(final WriteMode writeMode) {
        this.writeMode = writeMode;
    }

    /**
     * This prints both associated sets through their own toString, so the output grows with the
     * number of linked inverters and settings.
     */
    @Override
    public String toString() {
        return "InverterAction(id=" + this.getId() + ", invertersApplied=" + this.getInvertersApplied() + ", inverteractionName=" + this.getInverteractionName() + ", registerAddress=" + this.getRegisterAddress() + ", registerValue=" + this.getRegisterValue() + ", originalValue=" + this.getOriginalValue() + ", shouldSetOriginalValue=" + this.isShouldSetOriginalValue() + ", deviceSettings=" + this.getDeviceSettings() + ", enabled=" + this.isEnabled() + ", testMode=" + this.isTestMode() + ", lastStateChange=" + this.getLastStateChange() + ", minActiveTime=" + this.getMinActiveTime() + ", maxActiveTime=" + this.getMaxActiveTime() + ", currentActiveTime=" + this.getCurrentActiveTime() + ", writeMode=" + this.getWriteMode() + ")";
    }
}
