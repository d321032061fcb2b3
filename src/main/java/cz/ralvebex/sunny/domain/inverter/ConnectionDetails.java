/*
 * Base class for an inverter's connection settings. Every subtype shares one table, and the
 * communication_type column tells them apart. That one name drives both mappings: JPA picks the
 * subclass from the discriminator value, and Jackson picks it from the JSON communicationType
 * property. The subtype names match the CommunicationType constants. CloudApiDetails and
 * LocalAPIDetails set communicationType in their constructors, so the in-memory object agrees with
 * the stored discriminator before it is saved.
 */
package cz.ralvebex.sunny.domain.inverter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.DiscriminatorType;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.OneToOne;

/**
 * With EXISTING_PROPERTY and visible=true, Jackson reads communicationType to choose the subclass
 * and still passes the value to the setter. On output it writes the value through the ordinary
 * getter instead of adding a separate type field.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "communication_type", discriminatorType = DiscriminatorType.STRING)
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "communicationType",
        visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = ModbusRTUDetails.class, name = "ModbusRTU"),
        @JsonSubTypes.Type(value = ModbusTCPDetails.class, name = "ModbusTCP"),
        @JsonSubTypes.Type(value = LocalAPIDetails.class, name = "LocalAPI"),
        @JsonSubTypes.Type(value = CloudApiDetails.class, name = "Cloud")
})
public abstract class ConnectionDetails {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Maps the discriminator column a second time as a read-only enum, so JPA writes the column
    // only from the subclass's discriminator value, never from this field.
    @Column(
            name = "communication_type",
            insertable = false,
            updatable = false)
    @Enumerated(EnumType.STRING)
    private Inverter.CommunicationType communicationType;

    // Inverse side of the one-to-one: the foreign key belongs to Inverter.connectionDetails, so
    // setting only this field does not change the database. It is hidden from JSON because
    // Inverter already serializes its details, and serializing back would loop.
    @OneToOne(mappedBy = "connectionDetails")
    @JsonIgnore
    private Inverter inverter;

    public Long getId() {
        return id;
    }

    public Inverter.CommunicationType getCommunicationType() {
        return communicationType;
    }

    public Inverter getInverter() {
        return inverter;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setCommunicationType(final Inverter.CommunicationType communicationType) {
        this.communicationType = communicationType;
    }

    // Ignored on input as well, so incoming JSON cannot attach an inverter to the details.
    @JsonIgnore
    public void setInverter(final Inverter inverter) {
        this.inverter = inverter;
    }
}
