/*
 * Provides the shared RestTemplate bean with fixed connect and read timeouts.
 */
package cz.ralvebex.sunny.config;

import java.time.Duration;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestConfig {

    @Bean
    public RestTemplate restTemplate() {
        // A new builder is used here, so only these two timeouts are set. A connection attempt
        // fails after 6 seconds and a stalled response after 12.
        return new RestTemplateBuilder()
                .setConnectTimeout(Duration.ofSeconds(6))
                .setReadTimeout(Duration.ofSeconds(12))
                .build();
    }
}
