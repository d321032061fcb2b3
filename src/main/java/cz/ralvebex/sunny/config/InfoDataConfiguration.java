/*
 * Binds infodata.* properties into two string maps, drawn from the bundled application.properties
 * and an optional file under ./data.
 */
package cz.ralvebex.sunny.config;

import java.util.HashMap;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;

@Data
@Configuration
@ConfigurationProperties(prefix = "infodata")
@PropertySources({
        // Sources later in this list win on duplicate keys. The data file may be absent, in which
        // case only the bundled values apply.
        @PropertySource("classpath:application.properties"),
        @PropertySource(value = "file:./data/remotedata.properties", ignoreResourceNotFound = true)
})
public class InfoDataConfiguration {

    private HashMap<String, String> humanMap;
    private HashMap<String, String> remoteMap;

}
