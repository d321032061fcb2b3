package cz.ralvebex.sunny.config;

import cz.ralvebex.sunny.convenience.CustomLocaleChangeInterceptor;
import cz.ralvebex.sunny.convenience.CustomLocaleResolver;
import cz.ralvebex.sunny.services.SunnyConfigurationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Sets up localisation: the message bundles, a locale resolver built on the settings service, and
 * an interceptor that can switch the locale per request. Spring MVC calls addInterceptors while it
 * configures itself, after the interceptor field has been injected.
 */
@Configuration
public class LocaleConfiguration implements WebMvcConfigurer {

    private final SunnyConfigurationService sunnyConfigurationService;

    @Autowired
    private CustomLocaleChangeInterceptor customLocaleChangeInterceptor;

    @Autowired
    public LocaleConfiguration(SunnyConfigurationService sunnyConfigurationService) {
        this.sunnyConfigurationService = sunnyConfigurationService;
    }

    /**
     * The bean name must be messageSource, because Spring looks up the application's message
     * source by that name.
     */
    @Bean("messageSource")
    public MessageSource messageSource() {
        final ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
        // The basename resolves to classpath files such as languages/messages_cs.properties, with
        // languages/messages.properties as the fallback.
        messageSource.setBasenames("languages/messages");
        // Bundle files are read as UTF-8, so accented text in them loads correctly.
        messageSource.setDefaultEncoding("UTF-8");
        return messageSource;
    }

    @Bean
    public LocaleResolver localeResolver() {
        return new CustomLocaleResolver(sunnyConfigurationService);
    }

    /**
     * Registered with no path patterns, the interceptor runs on every request that Spring MVC
     * handles.
     */
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(customLocaleChangeInterceptor);
    }
}
