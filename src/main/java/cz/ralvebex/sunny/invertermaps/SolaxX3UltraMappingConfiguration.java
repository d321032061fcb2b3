package cz.ralvebex.sunny.invertermaps;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Solax API mappings for SolaX X3 Ultra inverters.
 */
@Configuration
@ConfigurationProperties(prefix = "api.solaxx3ultra")
@PropertySource("classpath:config/sunny_api_solax.properties")
public class SolaxX3UltraMappingConfiguration extends InverterMappingConfiguration {
}
