/*
 * JPA entity for one logged event row in event_entries, holding a text message, a type from the
 * nested enum and a timestamp. Lombok generates the accessors, equals/hashCode, toString, a
 * builder and both constructors.
 */
package cz.ralvebex.sunny.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

@Data
@Entity
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "event_entries")
public class EventEntry {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(columnDefinition = "TEXT")
    private String eventMessage;

    /**
     * Stored by constant name, so reordering the enum does no harm, but renaming a constant leaves
     * existing rows with a value that no longer maps.
     */
    @Column(name = "event_type")
    @Enumerated(EnumType.STRING)
    private EventType eventType;

    @Column(name = "updated_timestamp")
    private LocalDateTime updatedTimestamp;

    public enum EventType {
        INFO,
        WARNING,
        ERROR,
        SUCCESS
    }
}
