package cz.ralvebex.sunny.invertermaps;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Solax API mappings for SolaX X3 MIC G2 inverters.
 */
@Configuration
@ConfigurationProperties(prefix = "api.solaxx3micg2")
@PropertySource("classpath:config/sunny_api_solax.properties")
public class SolaxX3MicG2MappingConfiguration extends InverterMappingConfiguration {
}
