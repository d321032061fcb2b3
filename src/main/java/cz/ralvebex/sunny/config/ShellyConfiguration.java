/*
 * Binds shelly.* properties into a string map through its single constructor.
 */
package cz.ralvebex.sunny.config;

import java.util.HashMap;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "shelly")
public class ShellyConfiguration {
    /**
     * Filled from shelly.shelly-ht-map.* entries.
     */
    private HashMap<String, String> shellyHtMap;

    public ShellyConfiguration(HashMap<String, String> shellyHtMap) {
        this.shellyHtMap = shellyHtMap;
    }


}
