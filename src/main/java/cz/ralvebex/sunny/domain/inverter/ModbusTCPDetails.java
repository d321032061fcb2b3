package cz.ralvebex.sunny.domain.inverter;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

/**
 * Network connection settings of an inverter.
 */
@Entity
@DiscriminatorValue("ModbusTCP")
public class ModbusTCPDetails extends ConnectionDetails {
    private String ip;
    /**
     * Integer, so an unset port stays null instead of 0.
     */
    private Integer port;
    private String wifiSsid;
    /**
     * The passwords are plain string fields; this class applies no conversion to them.
     */
    private String wifiPassword;
    private String adminPassword;

    /**
     * Fills the type in memory so it is available before the first save. The database column is
     * written from the "ModbusTCP" discriminator.
     */
    public ModbusTCPDetails() {
        super();
        this.setCommunicationType(Inverter.CommunicationType.ModbusTCP);
    }

    public String getIp() {
        return ip;
    }

    public Integer getPort() {
        return port;
    }

    public String getWifiSsid() {
        return wifiSsid;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setIp(final String ip) {
        this.ip = ip;
    }

    public void setPort(final Integer port) {
        this.port = port;
    }

    public void setWifiSsid(final String wifiSsid) {
        this.wifiSsid = wifiSsid;
    }

    public void setWifiPassword(final String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public void setAdminPassword(final String adminPassword) {
        this.adminPassword = adminPassword;
    }
}
