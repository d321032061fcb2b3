package cz.ralvebex.sunny.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One stored setting; values are always strings.
 */
@Data
@Entity
@NoArgsConstructor
@Table(name = "settings")
public class MainSunnyConfiguration {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * No unique constraint, so the table itself allows two rows with the same key.
     */
    private String settingKey;

    private String settingValue;
}
