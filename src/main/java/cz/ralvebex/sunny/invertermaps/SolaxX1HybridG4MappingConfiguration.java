package cz.ralvebex.sunny.invertermaps;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Solax API mappings for SolaX X1 Hybrid G4 inverters.
 */
@Configuration
@ConfigurationProperties(prefix = "api.solaxx1g4")
@PropertySource("classpath:config/sunny_api_solax.properties")
public class SolaxX1HybridG4MappingConfiguration extends InverterMappingConfiguration {
}
