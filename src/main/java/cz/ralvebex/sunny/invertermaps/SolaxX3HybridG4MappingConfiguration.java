package cz.ralvebex.sunny.invertermaps;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Solax API mappings for SolaX X3 Hybrid G4 inverters.
 */
@Configuration
@ConfigurationProperties(prefix = "api.solaxx3hybridg4")
@PropertySource("classpath:config/sunny_api_solax.properties")
public class SolaxX3HybridG4MappingConfiguration extends InverterMappingConfiguration {
}
