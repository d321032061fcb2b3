package cz.ralvebex.sunny.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.time.LocalTime;
import java.util.Set;

/**
 * An automation condition: a time window, optionally moved to dawn/dusk, plus triggers that must
 * all be on.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
@Table(name = "devicesettings")
public class DeviceSetting {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String deviceSettingName;
    private boolean active;
    private LocalTime timeWindowFrom;
    private LocalTime timeWindowTo;
    /**
     * Minutes after dawn for the window start; 0 means unused.
     */
    private int timeSunrise;
    /**
     * Minutes after dusk for the window end; 0 means unused.
     */
    private int timeSundown;
    /**
     * Public, unlike the other fields. Lombok still generates its accessors.
     */
    public boolean activeInAwayMode;

    /**
     * Owning side of devicesetting_trigger, loaded together with the setting. Trigger defines no
     * equals, so this set tells triggers apart by instance.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(
            name = "devicesetting_trigger",
            joinColumns = @JoinColumn(name = "devicesetting_id"),
            inverseJoinColumns = @JoinColumn(name = "trigger_id")
    )
    private Set<Trigger> triggers;
}
