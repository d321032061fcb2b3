/*
 * Builds the Spring Security setup from the user_name and password settings read through
 * SunnyConfigurationService. With a user name set, one in-memory admin account is created and
 * every request needs a login, except static assets and a few data paths; login works through HTTP
 * Basic, a form page at /login, and remember-me. With no user name, the chain adds no access rules
 * and only turns CSRF off. The two beans read the settings separately: the user store checks both
 * values but the filter chain checks only the user name, so a user name with no password yields
 * protected pages and no account that can log in.
 */
package cz.ralvebex.sunny.config;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.services.SunnyConfigurationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

/**
 * Both user_name and password are read again on each bean call, so the two beans always see the
 * same configuration source.
 */
@Configuration
@EnableWebSecurity
public class BasicConfiguration {

    @Autowired
    private SunnyConfigurationService sunnyConfigurationService;

    @Bean
    public AuthenticationManager authenticationManager(
            HttpSecurity http
    ) throws Exception {

        // The builder is the one HttpSecurity shares, so the manager it builds uses the same user
        // details as the filter chain and is exposed here as a bean.
        final AuthenticationManagerBuilder authenticationManagerBuilder = http.getSharedObject(AuthenticationManagerBuilder.class);
        return authenticationManagerBuilder.build();
    }

    @Bean
    public InMemoryUserDetailsManager userDetailsService() {
        final String userName = sunnyConfigurationService.getSetting("user_name");
        final String password = sunnyConfigurationService.getSetting("password");

        // A missing or empty value for either setting gives a manager with no users, rather than
        // an account with a blank name or password.
        if(userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
            return new InMemoryUserDetailsManager();
        }

        // Creates the single account with the ROLE_ADMIN authority, and passes the password on
        // exactly as it was read from the settings.
        UserDetails admin = User.withUsername(userName)
                .password(password)
                .authorities("ROLE_ADMIN")
                .build();

        return new InMemoryUserDetailsManager(admin);
    }

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        System.out.println("SecurityFilterChain INITIALIZING...");

        final String userName = sunnyConfigurationService.getSetting("user_name");

        // Only the user name selects the mode. For example, user_name "admin" enables the secured
        // branch even when password is empty.
        if (userName != null && !userName.isEmpty()) {
            http
                    .authorizeHttpRequests(authorize -> authorize
                            .requestMatchers(
                                    new AntPathRequestMatcher("/my_images/**"),
                                    new AntPathRequestMatcher("/getinfodata/**"),
                                    new AntPathRequestMatcher("/css/**"),
                                    new AntPathRequestMatcher("/vendor/**"),
                                    new AntPathRequestMatcher("/icons/**"),
                                    new AntPathRequestMatcher("/js/**"),
                                    new AntPathRequestMatcher("/getcollector/**")
                            ).permitAll()
                            .anyRequest().authenticated()
                    )
                    .httpBasic(Customizer.withDefaults())
                    .exceptionHandling(exception -> exception.defaultAuthenticationEntryPointFor( //disable default login popup
                            new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED),
                            new AntPathRequestMatcher("/externalcollector/**")
                    ))
                    .formLogin(formLogin -> formLogin
                            .loginPage("/login")
                            .defaultSuccessUrl("/", true)
                            .permitAll()
                    )
                    .rememberMe(Customizer.withDefaults())
                    // Pages send the CSRF token; other programs post to /externalcollector/ without one.
                    .csrf(csrf -> csrf.ignoringRequestMatchers(new AntPathRequestMatcher("/externalcollector/**")));
        } else {
            // The debug_mode setting is passed along with the warning.
            NicePrinter.nicePrint("No username setup in configuration file. No security being applied, access to everyone in the network is allowed.",
                    sunnyConfigurationService.getSetting("debug_mode"));
            // With no login there is no session to forge requests with; CSRF protection is disabled
            http.csrf(AbstractHttpConfigurer::disable);
        }

        // Both branches end here, so the chain is built whether or not security rules were added.
        return http.build();
    }
}
