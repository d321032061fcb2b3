/*
 * Persistent record of one inverter. It holds the inverter's name, serial number, manufacturer,
 * active flag, integer export, charge and discharge limits, and the time data was last collected.
 * It owns the link to its ConnectionDetails through connection_details_id and cascades every
 * entity operation to it, so saving or deleting an inverter does the same to its details. The
 * automations that apply to it sit on the inverse side of a many-to-many and are hidden from JSON.
 * CommunicationType is shared with the details subclasses and the mapping factory.
 */
package cz.ralvebex.sunny.domain.inverter;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.ralvebex.sunny.domain.SmartInverterAutomation;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.Set;

@Entity
@Table(name = "inverters")
public class Inverter {
    /**
     * Assigned by the database on insert as an identity column, so it is null on a new, unsaved
     * inverter.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String inverterName;
    /**
     * Stored by constant name, so renaming a Manufacturer constant would leave existing rows no
     * longer matching any value.
     */
    @Column(name = "inverter_manufacturer")
    @Enumerated(EnumType.STRING)
    private Manufacturer inverterManufacturer;
    private String inverterSerialNumber;
    /**
     * The default of true exists only in the column definition used for schema generation; a new
     * Java object holds null until it is set.
     */
    @Column(name = "active", columnDefinition = "boolean default true")
    private Boolean active;
    /**
     * Owning side of the one-to-one; ConnectionDetails.inverter mirrors it, so set both ends when
     * pairing them in memory.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "connection_details_id", referencedColumnName = "id")
    private ConnectionDetails connectionDetails;
    /**
     * A primitive int is 0 in Java as well as in the column default, so an unset limit reads as 0,
     * never null.
     */
    @Column(columnDefinition = "integer default 0")
    private int exportLimitCustom;
    @Column(columnDefinition = "integer default 0")
    private int exportLimitOriginal;
    @Column(columnDefinition = "integer default 0")
    private int chargeLimit;
    @Column(columnDefinition = "integer default 0")
    private int dischargeLimit;
    /**
     * Only DETACH cascades, so saving or deleting an inverter never persists or removes
     * automations; the join table is owned by SmartInverterAutomation.invertersApplied.
     */
    @ManyToMany(mappedBy = "invertersApplied", cascade = CascadeType.DETACH)
    @JsonIgnore
    private Set<SmartInverterAutomation> appliedAutomations;
    private LocalDateTime lastDataCollection;

    /**
     * No-argument constructor that JPA needs to instantiate the entity before filling its fields.
     */
    public Inverter() {

    }

    /**
     * Equality rests on id alone: two loaded copies of the same row are equal, and two unsaved
     * inverters (both ids null) also compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Inverter inverter = (Inverter) o;
        return Objects.equals(id, inverter.id);
    }

    /**
     * Consistent with equals; because only id is hashed, the value changes once the database
     * assigns an id, which matters for an inverter already held in a hash set.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Constant names double as the discriminator values and JSON subtype names in
     * ConnectionDetails, so they must stay spelled exactly like those strings.
     */
    public enum CommunicationType {
        ModbusRTU, ModbusTCP, LocalAPI, Cloud
    }

    public enum Manufacturer {
        Solax, GoodWe
    }

    public Long getId() {
        return id;
    }

    public String getInverterName() {
        return inverterName;
    }

    public Manufacturer getInverterManufacturer() {
        return inverterManufacturer;
    }

    public String getInverterSerialNumber() {
        return inverterSerialNumber;
    }

    public Boolean getActive() {
        return active;
    }

    public ConnectionDetails getConnectionDetails() {
        return connectionDetails;
    }

    public int getExportLimitCustom() {
        return exportLimitCustom;
    }

    public int getExportLimitOriginal() {
        return exportLimitOriginal;
    }

    public int getChargeLimit() {
        return chargeLimit;
    }

    public int getDischargeLimit() {
        return dischargeLimit;
    }

    public Set<SmartInverterAutomation> getAppliedAutomations() {
        return appliedAutomations;
    }

    public LocalDateTime getLastDataCollection() {
        return lastDataCollection;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setInverterName(final String inverterName) {
        this.inverterName = inverterName;
    }

    public void setInverterManufacturer(final Manufacturer inverterManufacturer) {
        this.inverterManufacturer = inverterManufacturer;
    }

    public void setInverterSerialNumber(final String inverterSerialNumber) {
        this.inverterSerialNumber = inverterSerialNumber;
    }

    public void setActive(final Boolean active) {
        this.active = active;
    }

    public void setConnectionDetails(final ConnectionDetails connectionDetails) {
        this.connectionDetails = connectionDetails;
    }

    public void setExportLimitCustom(final int exportLimitCustom) {
        this.exportLimitCustom = exportLimitCustom;
    }

    public void setExportLimitOriginal(final int exportLimitOriginal) {
        this.exportLimitOriginal = exportLimitOriginal;
    }

    public void setChargeLimit(final int chargeLimit) {
        this.chargeLimit = chargeLimit;
    }

    public void setDischargeLimit(final int dischargeLimit) {
        this.dischargeLimit = dischargeLimit;
    }

    /**
     * Ignored on input too, so JSON cannot replace the automation set.
     */
    @JsonIgnore
    public void setAppliedAutomations(final Set<SmartInverterAutomation> appliedAutomations) {
        this.appliedAutomations = appliedAutomations;
    }

    public void setLastDataCollection(final LocalDateTime lastDataCollection) {
        this.lastDataCollection = lastDataCollection;
    }
}
