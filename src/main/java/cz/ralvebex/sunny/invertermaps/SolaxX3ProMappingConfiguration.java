package cz.ralvebex.sunny.invertermaps;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Solax API mappings for SolaX X3 Pro inverters.
 */
@Configuration
@ConfigurationProperties(prefix = "api.solaxx3pro")
@PropertySource("classpath:config/sunny_api_solax.properties")
public class SolaxX3ProMappingConfiguration extends InverterMappingConfiguration {
}
