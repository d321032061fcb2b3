/*
 * Builds the dashboard page. It first redirects to the inverter list when no inverter exists.
 * Otherwise it copies each InfoData value into the model under its own key, adds price, currency
 * and wallbox settings, devices and custom dashboard data. It also adds two lookup tables of
 * localized run-mode labels that the view can index by the numeric mode code. The labels come from
 * MessageSource, using the locale named by the "language" setting.
 */
package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.domain.CustomDashboardData;
import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.services.CustomDashboardDataManagerService;
import cz.ralvebex.sunny.services.DeviceManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.InverterManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class IndexController {
    private final MessageSource messageSource;
    private final DeviceManagerService deviceManagerService;
    private final InfoDataManagerService infoDataManagerService;
    private final SunnyConfigurationService sunnyConfigurationService;
    private final CustomDashboardDataManagerService customDashboardDataManagerService;
    private final InverterManagerService inverterManagerService;

    @Autowired
    public IndexController(CustomDashboardDataManagerService customDashboardDataManagerService, MessageSource messageSource, DeviceManagerService deviceManagerService, InfoDataManagerService infoDataManagerService, SunnyConfigurationService sunnyConfigurationService, InverterManagerService inverterManagerService) {
        this.messageSource = messageSource;
        this.deviceManagerService = deviceManagerService;
        this.infoDataManagerService = infoDataManagerService;
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.customDashboardDataManagerService = customDashboardDataManagerService;
        this.inverterManagerService = inverterManagerService;
    }

    /**
     * The fullscreen flag is passed straight to the view, so it is null when the parameter is
     * absent.
     */
    @GetMapping("/")
    public String index(Model model, @RequestParam(required=false) Boolean fullscreen) {
        ArrayList<Inverter> inverters = inverterManagerService.loadAll();
        // The redirect happens before any model work, so a setup without inverters never reaches
        // the settings parsing below.
        if(inverters.isEmpty()) {
            return "redirect:/inverterlist";
        }
        // The cast assumes findAll returns a Collection. The copy lets the loop work on a plain
        // list.
        ArrayList<InfoData> infoDataSet = new ArrayList<>((Collection<? extends InfoData>) infoDataManagerService.findAll());
        for (InfoData infoData : infoDataSet) {
            // Each entry becomes two attributes. For example, key "x" gives "x" with the formatted
            // value and "x_number" with the float value.
            model.addAttribute(infoData.getDataKey(), infoData.prettyValue());
            // When floatValue throws, for example for a non-numeric value, only the formatted
            // attribute is set for that key.
            try {
                model.addAttribute(infoData.getDataKey()+"_number", infoData.floatValue());
            } catch (Exception ignored) {

            }
            // This sits inside the loop, so the same value is written once per entry. With no
            // InfoData at all, total_power_installed is never added. A non-numeric setting makes
            // Float.parseFloat throw NumberFormatException.
            if (sunnyConfigurationService.getSetting("total_panel_power_installed") != null) {
                model.addAttribute("total_power_installed", Float.parseFloat(sunnyConfigurationService.getSetting("total_panel_power_installed")));
            } else {
                model.addAttribute("total_power_installed", 0);
            }
        }
        model.addAttribute("fullscreen", fullscreen);
        model.addAttribute("spot_prices", Boolean.parseBoolean(sunnyConfigurationService.getSetting("spot_prices")));
        // Float.parseFloat throws on a null or non-numeric string, so both price settings must
        // hold numbers for the page to render.
        model.addAttribute("price_per_kwh_sell", Float.parseFloat(sunnyConfigurationService.getSetting("energy_price_per_kwh_sell")));
        model.addAttribute("price_per_kwh", Float.parseFloat(sunnyConfigurationService.getSetting("energy_price_per_kwh")));
        // "?" is the fallback, replaced below only when an energy_currency setting exists.
        model.addAttribute("energy_currency", "?");
        model.addAttribute("wallboxip", sunnyConfigurationService.getSetting("wallbox_ip_address"));
        if(sunnyConfigurationService.getSetting("energy_currency") != null) {
            model.addAttribute("energy_currency", sunnyConfigurationService.getSetting("energy_currency"));
        }

        ArrayList<Device> devices = deviceManagerService.loadAll();
        model.addAttribute("devices", devices);

        List<CustomDashboardData> customDashboardData = customDashboardDataManagerService.loadAll();
        model.addAttribute("customDashboardData", customDashboardData);

        // The array index equals the run-mode code, giving 21 slots. Codes 0-10 have their own
        // labels, slots 11-19 repeat the code-10 label (decodeRunMode throws for 11-19), and slot
        // 20 holds the code-20 label. For example, runModes[15] is the standby text.
        String[] runModes = new String[]{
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
                decodeRunMode(10),decodeRunMode(10),decodeRunMode(10),decodeRunMode(10),
                decodeRunMode(10),decodeRunMode(10),decodeRunMode(10),decodeRunMode(10),decodeRunMode(10),
                decodeRunMode(20)
        };
        // Eleven slots, one per wallbox code 0-10, so runModesWallbox[n] is the label for code n.
        String[] runModesWallbox = new String[]{
                decodeRunModeWallbox(0),
                decodeRunModeWallbox(1),
                decodeRunModeWallbox(2),
                decodeRunModeWallbox(3),
                decodeRunModeWallbox(4),
                decodeRunModeWallbox(5),
                decodeRunModeWallbox(6),
                decodeRunModeWallbox(7),
                decodeRunModeWallbox(8),
                decodeRunModeWallbox(9),
                decodeRunModeWallbox(10)
        };
        model.addAttribute("runModes", runModes);
        model.addAttribute("runModesWallbox", runModesWallbox);

        return "index";
    }

    /**
     * Decodes the run mode of the inverter
     *
     * @param runMode The run mode of the inverter
     * @return The decoded run mode as a string
     * @throws IllegalArgumentException If the provided run mode is invalid
     */
    public String decodeRunMode(int runMode) {
        // This runs on every call, so building the two tables reads the language setting 32 times
        // per page. Locale.forLanguageTag throws NullPointerException if the setting is missing.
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
            case 20 -> msgKey = "dashboard.diagram.inverter_runmode_remote_power_control";
            default -> throw new IllegalArgumentException("Invalid run mode: " + runMode);
        }
        // With no default message given, getMessage throws NoSuchMessageException when the key
        // resolves for neither the locale nor the fallback.
        return messageSource.getMessage(msgKey, null, locale);
    }

    /**
     * Decodes the run mode of the wallbox
     *
     * @param runModeWallbox The run mode of the wallbox
     * @return The decoded run mode as a string
     * @throws IllegalArgumentException If the provided run mode is invalid
     */
    public String decodeRunModeWallbox(int runModeWallbox) {
        // Same locale lookup as decodeRunMode, repeated for each wallbox code.
        String lang = sunnyConfigurationService.getSetting("language");
        Locale locale = Locale.forLanguageTag(lang);
        String msgKey;

        switch (runModeWallbox) {
            case 0 -> msgKey = "dashboard.diagram.wallbox_runmode_available";
            case 1 -> msgKey = "dashboard.diagram.wallbox_runmode_preparing";
            case 2 -> msgKey = "dashboard.diagram.wallbox_runmode_charging";
            case 3 -> msgKey = "dashboard.diagram.wallbox_runmode_finishing";
            case 4 -> msgKey = "dashboard.diagram.wallbox_runmode_faulted";
            case 5 -> msgKey = "dashboard.diagram.wallbox_runmode_unavailable";
            case 6 -> msgKey = "dashboard.diagram.wallbox_runmode_reserved";
            case 7 -> msgKey = "dashboard.diagram.wallbox_runmode_suspendedev";
            case 8 -> msgKey = "dashboard.diagram.wallbox_runmode_suspendedevse";
            case 9 -> msgKey = "dashboard.diagram.wallbox_runmode_update";
            case 10 -> msgKey = "dashboard.diagram.wallbox_runmode_card_activation";
            default -> throw new IllegalArgumentException("Invalid wallbox run mode: " + runModeWallbox);
        }
        return messageSource.getMessage(msgKey, null, locale);
    }
}
