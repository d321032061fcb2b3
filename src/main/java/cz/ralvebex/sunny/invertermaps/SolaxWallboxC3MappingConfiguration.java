package cz.ralvebex.sunny.invertermaps;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Solax API mappings for Solax C3 wallboxes.
 */
@Configuration
@ConfigurationProperties(prefix = "api.solaxwallbox")
@PropertySource("classpath:config/sunny_api_solax.properties")
public class SolaxWallboxC3MappingConfiguration extends InverterMappingConfiguration {
}
