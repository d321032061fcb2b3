package cz.ralvebex.sunny.domain;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.util.Set;

/**
 * A switched device. Equality covers the configuration fields only, so a changed status or a
 * changed set of conditions does not count as a different device.
 */
@Data
@Entity
@NoArgsConstructor
@Table(name = "devices")
public class Device {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String deviceName;
    /**
     * One of DeviceControllerFactory.getSmartDeviceList(); null means no controller.
     */
    private String controlDeviceName;
    private String deviceIP;
    private String shellyUsername;
    private String shellyPassword;
    /**
     * -1 means not set (the total of all meters); also the GPIO address for a Raspberry Pi.
     */
    private int relayMeterNumber;
    /**
     * Expected draw in W.
     */
    private float deviceConsumption;
    private int currentDevicePriority;
    private boolean forceActualStatus;

    /**
     * Cascade ALL with orphanRemoval: saving or deleting a device saves or deletes its status, and
     * a status replaced by another one is deleted. The foreign key lives in device_statuses.
     */
    @OneToOne(mappedBy = "device", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @EqualsAndHashCode.Exclude
    private DeviceStatus deviceStatus;

    /**
     * This side owns the devicesetting_device join table. Removing a setting from this set deletes
     * only the join row, never the setting itself.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(
            name = "devicesetting_device",
            joinColumns = @JoinColumn(name = "device_id"),
            inverseJoinColumns = @JoinColumn(name = "devicesetting_id")
    )
    @EqualsAndHashCode.Exclude
    private Set<DeviceSetting> deviceSettings;
}
