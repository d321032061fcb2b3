/*
 * Persists a diverter configuration as a JPA entity in the diverters table, with Lombok generating
 * getters, setters and a no-argument constructor for the persistence provider. Besides its scalar
 * settings, a diverter links to one device and to two independent sets of device settings, each
 * held in its own join table and loaded eagerly. Identity is the generated id alone.
 */
package cz.ralvebex.sunny.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.Size;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Objects;
import java.util.Set;

@Entity
@Getter
@Setter
@Table(name = "diverters")
@NoArgsConstructor
public class Diverter {

    /**
     * The database assigns the id through an identity column on insert, so it stays null until the
     * entity is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Bean Validation treats a null name as valid; only a non-null name shorter than 3 characters
     * fails.
     */
    @Size(min = 3,
          message = "Please enter some Diverter name at least 3 characters long.")
    private String             diverterName;
    /**
     * These column definitions set defaults only in a schema generated from the mapping.
     */
    @Column(columnDefinition = "float default 5")
    private float              levelStep;
    @Column(columnDefinition = "integer default 300")
    private int                exportThreshold;
    @Column(columnDefinition = "integer default -300")
    private int                importThreshold;
    private String             exportInfoDataKey;
    @ManyToOne
    @JoinColumn(name = "diverter_device_id")
    private Device             diverterDevice;
    @Column(columnDefinition = "boolean default true")
    private boolean            active;
    @Column(columnDefinition = "integer default 0")
    private int                priority;
    /**
     * Eager fetch loads these settings together with the diverter; the same setting may appear
     * here and in the hard set, since each set uses its own table.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(
        name = "devicesetting_diverter",
        joinColumns = @JoinColumn(name = "diverter_id"),
        inverseJoinColumns = @JoinColumn(name = "devicesetting_id")
    )
    private Set<DeviceSetting> deviceSettings;
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(
        name = "devicesetting_diverter_hard",
        joinColumns = @JoinColumn(name = "diverter_id"),
        inverseJoinColumns = @JoinColumn(name = "devicesetting_id")
    )
    private Set<DeviceSetting> deviceSettingsHard;

    /**
     * Leaves the id, the device and both setting sets null.
     */
    public Diverter(final String diverterName, final float levelStep, final int exportThreshold,
                    final int importThreshold,
                    final String exportInfoDataKey, final boolean active, final int priority) {
        this.diverterName = diverterName;
        this.levelStep = levelStep;
        this.exportThreshold = exportThreshold;
        this.importThreshold = importThreshold;
        this.exportInfoDataKey = exportInfoDataKey;
        this.active = active;
        this.priority = priority;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Diverter diverter = (Diverter) o;
        // Two unsaved diverters both have a null id and therefore compare equal.
        return Objects.equals(id, diverter.id);
    }

    @Override
    public int hashCode() {
        // Hashes only the id to stay consistent with equals, so the hash changes once saving
        // assigns the id.
        return Objects.hash(id);
    }

}
