/*
 * With no package restriction on @ControllerAdvice, each model attribute method runs before every
 * controller handler in the application. That means each setting is read from
 * SunnyConfigurationService anew on every request.
 */
package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.services.SunnyConfigurationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * Adds configuration settings and the project version to every model.
 */
@ControllerAdvice
public class GlobalControllerAdvice {
    @Autowired
    SunnyConfigurationService sunnyConfigurationService;

    @Value("${project.version}")
    private String projectVersion;

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case. A missing (null)
     * setting, "yes" or "1" all give false, and the same holds for the three flags below.
     */
    @ModelAttribute("awayMode")
    public Boolean awayMode() {
        return Boolean.parseBoolean(sunnyConfigurationService.getSetting("away_mode"));
    }

    @ModelAttribute("newsRead")
    public Boolean newsRead() {
        return Boolean.parseBoolean(sunnyConfigurationService.getSetting("news_read"));
    }

    @ModelAttribute("userVerified")
    public Boolean userVerified() {
        return Boolean.parseBoolean(sunnyConfigurationService.getSetting("user_verified"));
    }

    @ModelAttribute("modalRead")
    public Boolean modalRead() {
        return Boolean.parseBoolean(sunnyConfigurationService.getSetting("modal_read"));
    }

    @ModelAttribute("clickUser")
    public String clickUser() {
        String user = sunnyConfigurationService.getSetting("sunnyhome_click_user");
        // Turns a missing setting into an empty string, so templates always receive a String and
        // never null.
        if (user == null || user.isEmpty()) {
            user = "";
        }
        return user;
    }

    @ModelAttribute("version")
    public String version() {
        return projectVersion;
    }
}
