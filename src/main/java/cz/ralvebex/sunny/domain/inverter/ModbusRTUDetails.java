package cz.ralvebex.sunny.domain.inverter;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

/**
 * Serial connection settings of an inverter.
 */
@Entity
@DiscriminatorValue("ModbusRTU")
public class ModbusRTUDetails extends ConnectionDetails {
    private String devicePath;
    /**
     * The numeric settings are Integer, so an unset value stays null instead of 0. Nothing in this
     * class checks ranges or allowed parity or encoding names.
     */
    private Integer baudRate;
    private Integer dataBits;
    private Integer stopBits;
    private String parity;
    private String encoding;

    /**
     * Fills the type in memory so it is available before the first save. The database column is
     * written from the "ModbusRTU" discriminator.
     */
    public ModbusRTUDetails() {
        super();
        this.setCommunicationType(Inverter.CommunicationType.ModbusRTU);
    }

    public String getDevicePath() {
        return devicePath;
    }

    public Integer getBaudRate() {
        return baudRate;
    }

    public Integer getDataBits() {
        return dataBits;
    }

    public Integer getStopBits() {
        return stopBits;
    }

    public String getParity() {
        return parity;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setDevicePath(final String devicePath) {
        this.devicePath = devicePath;
    }

    public void setBaudRate(final Integer baudRate) {
        this.baudRate = baudRate;
    }

    public void setDataBits(final Integer dataBits) {
        this.dataBits = dataBits;
    }

    public void setStopBits(final Integer stopBits) {
        this.stopBits = stopBits;
    }

    public void setParity(final String parity) {
        this.parity = parity;
    }

    public void setEncoding(final String encoding) {
        this.encoding = encoding;
    }
}
