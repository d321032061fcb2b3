package cz.ralvebex.sunny.convenience;

import cz.ralvebex.sunny.services.SunnyConfigurationService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.constraints.NotNull;

import java.util.Locale;

import org.springframework.web.servlet.LocaleResolver;

/**
 * This class resolves the locale for the application.
 *
 * @see LocaleResolver
 */
public class CustomLocaleResolver implements LocaleResolver {

    private final SunnyConfigurationService sunnyConfigurationService;

    public CustomLocaleResolver(SunnyConfigurationService sunnyConfigurationService) {
        this.sunnyConfigurationService = sunnyConfigurationService;
    }

    @NotNull
    @Override
    public Locale resolveLocale(@NotNull HttpServletRequest request) {
        // Retrieve the stored language tag from the configuration.
        String language = sunnyConfigurationService.getSetting("language");

        // A stored tag wins over whatever locale the browser sends.
        if (language != null && !language.isEmpty()) {
            // Convert the language string to a Locale.
            return Locale.forLanguageTag(language);
        } else {
            // No language set: store English as the setting and fall back to the request's locale.
            Locale defaultLocale = Locale.forLanguageTag("en");
            sunnyConfigurationService.saveSetting("language", "en");
            return request.getLocale();
        }

    }

    /**
     * Persists the locale as a BCP 47 tag so resolveLocale can read it back with forLanguageTag.
     */
    @Override
    public void setLocale(@NotNull HttpServletRequest request, HttpServletResponse response, Locale locale) {
        assert locale != null;
        sunnyConfigurationService.saveSetting("language", locale.toLanguageTag());
    }
}
