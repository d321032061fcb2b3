/*
 * Intercepts requests to persist a lang query parameter as the language setting before the
 * standard locale-change handling runs.
 */
package cz.ralvebex.sunny.convenience;

import cz.ralvebex.sunny.services.SunnyConfigurationService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.i18n.LocaleChangeInterceptor;

/**
 * This interceptor is responsible for changing the locale of the application.
 *
 * @see LocaleChangeInterceptor
 */
@Service
public class CustomLocaleChangeInterceptor extends LocaleChangeInterceptor {
    @Autowired
    SunnyConfigurationService sunnyConfigurationService;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws ServletException {

        // The parameter name must be set before super.preHandle, which looks up the parameter by
        // this name; so ?lang=cs is both saved as the language setting and passed on to the locale
        // change.
        setParamName("lang");
        String newLocale = request.getParameter("lang");
        if(newLocale != null) {
            sunnyConfigurationService.saveSetting("language", newLocale);
        }

        return super.preHandle(request, response, handler);
    }
}
