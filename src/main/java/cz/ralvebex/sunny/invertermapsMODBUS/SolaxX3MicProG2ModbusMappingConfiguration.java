package cz.ralvebex.sunny.invertermapsMODBUS;

import cz.ralvebex.sunny.invertermaps.InverterMappingConfiguration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * MODBUS register mappings for SolaX X3 MIC Pro G2 inverters.
 */
@Configuration
@ConfigurationProperties(prefix = "modbus.solaxx3micprog2")
@PropertySource("classpath:config/sunny_modbus_solax.properties")
public class SolaxX3MicProG2ModbusMappingConfiguration extends InverterMappingConfiguration {
}
