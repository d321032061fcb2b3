package cz.ralvebex.sunny.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Compares an InfoData value with infoDataValue, or with the value of infoDataKeyCompare when
 * that is set. The trigger service keeps triggerState current.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
@Table(name = "triggers")
public class Trigger {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String triggerName;
    private String infoDataKey;
    /**
     * Used only when infoDataKeyCompare is null or blank.
     */
    private float infoDataValue;
    /**
     * One of "<", ">", "=", "<=", ">=", "!=".
     */
    private String triggerOperation;
    private boolean triggerState;
    private String infoDataKeyCompare;

    /**
     * Returns the stored state and ignores nowMillis. The state can be as old as the last
     * evaluation pass: 10 seconds after the previous pass ended, plus that pass's duration.
     */
    public boolean shouldBeOn(long nowMillis) {
        return triggerState;
    }
}
