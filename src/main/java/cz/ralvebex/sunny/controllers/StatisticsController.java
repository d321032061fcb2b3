/*
 * Builds the statistics page model from every info data entry whose key matches the prefix solax,
 * plus the configured installed panel power. Each entry is exposed under its data key as a pretty
 * string and, when it converts to a float, also under the key with _number appended.
 */
package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.repositories.DailyRecordRepository;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * This controller provides the statistics page.
 *
 * @see SunnyConfigurationService
 */
@Controller
public class StatisticsController {
    @Autowired
    private InfoDataManagerService infoDataManagerService;
    @Autowired
    private DailyRecordRepository dailyRecordRepository;

    @Autowired
    private SunnyConfigurationService sunnyConfigurationService;

    @GetMapping("/statistics")
    public String statistics(Model model) {
        Set<InfoData> infoDataSet = infoDataManagerService.findByPrefix("solax");

        for (InfoData infoData : infoDataSet) {
            model.addAttribute(infoData.getDataKey(), infoData.prettyValue());
            // Numeric variant of the value, where it parses as a float
            try {
                model.addAttribute(infoData.getDataKey() + "_number", infoData.floatValue());
            } catch (Exception e) {
                NicePrinter.nicePrint(
                        "Not float value in info_data, ignoring.",
                        sunnyConfigurationService.getSetting("debug_mode")
                );
            }
            // Use the configured total_panel_power_installed setting if present, otherwise 0
            if (sunnyConfigurationService.getSetting("total_panel_power_installed") != null) {
                // The setting is stored as a string and parsed here, so a value of 12.5 becomes
                // 12.5f; because this runs inside the loop, the attribute is never added when
                // there are no solax entries.
                model.addAttribute("total_power_installed", Float.parseFloat(sunnyConfigurationService.getSetting("total_panel_power_installed")));
            } else {
                model.addAttribute("total_power_installed", 0);
            }
        }

        return "statistics";
    }

}
