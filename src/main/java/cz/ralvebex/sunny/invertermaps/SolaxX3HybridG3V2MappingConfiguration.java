package cz.ralvebex.sunny.invertermaps;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Solax API mappings for SolaX X3 Hybrid G3 V2 inverters.
 */
@Configuration
@ConfigurationProperties(prefix = "api.solaxx3hybridg3v2")
@PropertySource("classpath:config/sunny_api_solax.properties")
public class SolaxX3HybridG3V2MappingConfiguration extends InverterMappingConfiguration {
}
