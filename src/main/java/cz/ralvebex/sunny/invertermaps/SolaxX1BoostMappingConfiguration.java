/*
 * Spring configuration bean that binds properties under api.solaxx1boost, read from the bundled
 * Solax properties file, into the inherited inverter mapping fields.
 */
package cz.ralvebex.sunny.invertermaps;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@ConfigurationProperties(prefix = "api.solaxx1boost")
@PropertySource("classpath:config/sunny_api_solax.properties")
public class SolaxX1BoostMappingConfiguration extends InverterMappingConfiguration{

}
