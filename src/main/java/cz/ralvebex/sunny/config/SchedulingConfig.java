/*
 * Turns on scheduled tasks except when the test profile is active, so tests run without timers
 * firing.
 */
package cz.ralvebex.sunny.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@Profile("!test")
@EnableScheduling
public class SchedulingConfig {
}
