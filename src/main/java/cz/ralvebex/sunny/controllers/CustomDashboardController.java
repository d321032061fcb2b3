/*
 * Builds the model for the custom dashboard view. Every InfoData reading is put into the model
 * under its own key. The pricing and currency settings come from SunnyConfigurationService, the
 * user's CustomDashboardData entries come from their manager service, and an array of localized
 * inverter run-mode labels is added so the template can look up a label by mode number.
 */
package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.domain.CustomDashboardData;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.services.CustomDashboardDataManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class CustomDashboardController {

    private final MessageSource messageSource;

    private final InfoDataManagerService infoDataManagerService;
    private final SunnyConfigurationService sunnyConfigurationService;
    private final CustomDashboardDataManagerService customDashboardDataManagerService;

    @Autowired
    public CustomDashboardController(CustomDashboardDataManagerService customDashboardDataManagerService, MessageSource messageSource, InfoDataManagerService infoDataManagerService, SunnyConfigurationService sunnyConfigurationService) {
        this.messageSource = messageSource;
        this.infoDataManagerService = infoDataManagerService;
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.customDashboardDataManagerService = customDashboardDataManagerService;
    }

    @GetMapping(value = "/custom_dashboard")
    public String customDashboard(Model model) {
        // The result of findAll is cast to ArrayList, so the service must actually return that
        // type.
        ArrayList<InfoData> infoDataSet = (ArrayList<InfoData>) infoDataManagerService.findAll();
        for (InfoData infoData: infoDataSet) {
            // Each reading is added twice: under its data key as pretty text, and under key +
            // "_number" as a float. When floatValue throws, the exception is swallowed and only
            // the pretty text is added, so non-numeric readings have no _number entry.
            model.addAttribute(infoData.getDataKey(), infoData.prettyValue());
            try {
                model.addAttribute(infoData.getDataKey() + "_number", infoData.floatValue());
            } catch (Exception e) {}

            // This value is set inside the loop, so total_power_installed reaches the model only
            // when at least one InfoData exists. It falls back to 0 when the setting is missing.
            // Non-numeric text makes parseFloat throw.
            if (sunnyConfigurationService.getSetting("total_panel_power_installed") != null) {
                model.addAttribute("total_power_installed", Float.parseFloat(sunnyConfigurationService.getSetting("total_panel_power_installed")));
            } else {
                model.addAttribute("total_power_installed", 0);
            }
        }
        // parseBoolean treats a missing setting as false. Float.parseFloat throws on null, so both
        // price settings must exist or the page fails.
        model.addAttribute("spot_prices", Boolean.parseBoolean(sunnyConfigurationService.getSetting("spot_prices")));
        model.addAttribute("price_per_kwh_sell", Float.parseFloat(sunnyConfigurationService.getSetting("energy_price_per_kwh_sell")));
        model.addAttribute("price_per_kwh", Float.parseFloat(sunnyConfigurationService.getSetting("energy_price_per_kwh")));

        // "?" is the default, and it is overwritten only when energy_currency is set.
        model.addAttribute("energy_currency", "?");
        if (sunnyConfigurationService.getSetting("energy_currency") != null) {
            model.addAttribute("energy_currency", sunnyConfigurationService.getSetting("energy_currency"));
        }

        List<CustomDashboardData> customDashboardData = customDashboardDataManagerService.loadAll();
        model.addAttribute("customDashboardData", customDashboardData);

        // Index i holds the label for run mode i. Only modes 0 to 10 have their own keys, so
        // entries 11 to 20 all hold the "unknown" label.
        String[] runModes = {
                decodeRunMode(0),
                decodeRunMode(1),
                decodeRunMode(2),
                decodeRunMode(3),
                decodeRunMode(4),
                decodeRunMode(5),
                decodeRunMode(6),
                decodeRunMode(7),
                decodeRunMode(8),
                decodeRunMode(9),
                decodeRunMode(10),
                decodeRunMode(11),
                decodeRunMode(12),
                decodeRunMode(13),
                decodeRunMode(14),
                decodeRunMode(15),
                decodeRunMode(16),
                decodeRunMode(17),
                decodeRunMode(18),
                decodeRunMode(19),
                decodeRunMode(20)
        };
        model.addAttribute("runModes", runModes);

        return "customdashboard";
    }


    /**
     * Maps an inverter run-mode number to a message key and resolves it in the locale of the
     * language setting. For example, 3 gives the "fault" text in that language, and any value
     * outside 0 to 10 gives the "unknown" text. Locale.forLanguageTag throws on null, so the
     * language setting must be present. getMessage is called without a default, so a key missing
     * from the message bundles throws.
     */
    public String decodeRunMode(int runMode) {
        String lang = sunnyConfigurationService.getSetting("language");
        Locale locale = Locale.forLanguageTag(lang);
        String msgKey;
        switch (runMode) {
            case 0 -> msgKey = "dashboard.diagram.inverter_runmode_waiting";
            case 1 -> msgKey = "dashboard.diagram.inverter_runmode_checking";
            case 2 -> msgKey = "dashboard.diagram.inverter_runmode_normal";
            case 3 -> msgKey = "dashboard.diagram.inverter_runmode_fault";
            case 4 -> msgKey = "dashboard.diagram.inverter_runmode_permanentfault";
            case 5 -> msgKey = "dashboard.diagram.inverter_runmode_updating";
            case 6 -> msgKey = "dashboard.diagram.inverter_runmode_epscheck";
            case 7 -> msgKey = "dashboard.diagram.inverter_runmode_epsmode";
            case 8 -> msgKey = "dashboard.diagram.inverter_runmode_selftest";
            case 9 -> msgKey = "dashboard.diagram.inverter_runmode_idle";
            case 10 -> msgKey = "dashboard.diagram.inverter_runmode_standby";
            default -> msgKey = "dashboard.diagram.inverter_runmode_unknown";
        }
        return messageSource.getMessage(msgKey, null, locale);
    }

}
