/*
 * Binds modbus.* entries from the bundled Solax Modbus properties file into a map of string lists.
 */
package cz.ralvebex.sunny.config;

import java.util.ArrayList;
import java.util.Map;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@Data
@ConfigurationProperties(prefix = "modbus")
@PropertySource("classpath:config/sunny_modbus_solax.properties")
public class InverterMappingSolaxModbusConfiguration {
    /**
     * A comma-separated property value such as modbus.inverter-map.x=a,b binds as the list [a, b].
     */
    private Map<String, ArrayList<String>> inverterMap;

}
