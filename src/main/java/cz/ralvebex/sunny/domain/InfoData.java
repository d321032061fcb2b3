package cz.ralvebex.sunny.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

/**
 * One collected value. The field names are the JSON wire format for Jackson and Gson. Two
 * entries with the same key are equal.
 */
@Data
@Entity
@NoArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Table(name = "info_data")
public class InfoData {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique in the table and the only field used by equals and hashCode.
     */
    @Column(unique = true)
    @EqualsAndHashCode.Include
    private String dataKey;

    private String dataValue;

    private String units;

    /**
     * Stamped with the creation time, also for entries that come in as JSON without it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date dataFreshness = new Date();

    /**
     * Seconds after dataFreshness during which the value is valid.
     */
    private int validTime;

    /**
     * dataFreshness keeps its initializer value, the moment of construction.
     */
    public InfoData(String dataKey, String dataValue, String units, int validTime) {
        this.dataKey = dataKey;
        this.dataValue = dataValue;
        this.units = units;
        this.validTime = validTime;
    }

    @JsonIgnore
    public boolean isValid() {
        // Valid until freshness + validTime seconds, inclusive. Example: stamped 12:00:00 with
        // validTime 60 means valid through 12:01:00. The 1000L keeps the multiplication in long,
        // so validTime above about 2,147,483 s (about 24.8 days) does not overflow int.
        return dataFreshness != null
                && System.currentTimeMillis() <= dataFreshness.getTime() + validTime * 1000L;
    }

    /**
     * Throws NumberFormatException (or NullPointerException) for a non-numeric value.
     */
    @JsonIgnore
    public float floatValue() {
        return Float.parseFloat(dataValue);
    }

    /**
     * Display text: a number with at most two decimals, anything else as stored.
     */
    @JsonIgnore
    public String prettyValue() {
        try {
            // Locale.ROOT always uses '.' as the separator. 3.14159 shows as "3.14" and 2.0 as
            // "2". The parse goes through float, so 123456789 shows as "123456792". A null value
            // ends up in the catch and comes back as null.
            return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT))
                    .format(Float.parseFloat(dataValue));
        } catch (Exception e) {
            return dataValue;
        }
    }
}
