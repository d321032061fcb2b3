/*
 * Binds modbus.solax.main.* properties into default serial-line and TCP connection settings. For
 * example, modbus.solax.main.default-baudrate fills defaultBaudrate.
 */
package cz.ralvebex.sunny.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
@ConfigurationProperties(prefix = "modbus.solax.main")
public class ModbusConfiguration {
    private String defaultPortname;
    private int defaultBaudrate;
    private int defaultDatabits;
    private int defaultStopbit;
    private String defaultParity;
    private String defaultEncoding;
    private int defaultTcpPort;

}
