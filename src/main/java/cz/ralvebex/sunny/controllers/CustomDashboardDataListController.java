/*
 * Lists every CustomDashboardData entry loaded through the manager service. The success and
 * deletesuccess flags from the query string are passed on so the page can show the outcome of the
 * save or delete that redirected here.
 */
package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.domain.CustomDashboardData;
import cz.ralvebex.sunny.services.CustomDashboardDataManagerService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class CustomDashboardDataListController {

    private final CustomDashboardDataManagerService customDashboardDataManagerService;

    @Autowired
    public CustomDashboardDataListController(CustomDashboardDataManagerService customDashboardDataManagerService) {
        this.customDashboardDataManagerService = customDashboardDataManagerService;
    }

    /**
     * Both flags are primitive booleans, so Spring binds them to false when they are absent from
     * the query.
     */
    @GetMapping("/customdashboarddatalist")
    public String dashboardDataList(Model model, @RequestParam(required=false) boolean success,
                                    @RequestParam(required=false) boolean deletesuccess) {
        List<CustomDashboardData> customDashboardDataList = customDashboardDataManagerService.loadAll();
        model.addAttribute("success", success);
        model.addAttribute("deletesuccess", deletesuccess);
        model.addAttribute("customdashboarddatas", customDashboardDataList);
        return "customdashboarddatalist";
    }

}
