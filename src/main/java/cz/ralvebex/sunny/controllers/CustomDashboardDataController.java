/*
 * Shows, saves and deletes single CustomDashboardData entries. The form is filled from the
 * repository by id, and saves and deletes go through CustomDashboardDataManagerService. After a
 * save or delete, the user is redirected to the list page with a status flag in the query.
 */
package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.domain.CustomDashboardData;
import cz.ralvebex.sunny.repositories.CustomDashboardDataRepository;
import cz.ralvebex.sunny.services.CustomDashboardDataManagerService;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class CustomDashboardDataController {

    private final CustomDashboardDataRepository customDashboardDataRepository;
    private final CustomDashboardDataManagerService customDashboardDataManagerService;

    @Autowired
    public CustomDashboardDataController(CustomDashboardDataRepository customDashboardDataRepository,
                                         CustomDashboardDataManagerService customDashboardDataManagerService) {
        this.customDashboardDataRepository = customDashboardDataRepository;
        this.customDashboardDataManagerService = customDashboardDataManagerService;
    }

    @GetMapping(value = "/customdashboarddata")
    public String customdashboarddata(Model model, @RequestParam(required=false) Long id) {
        // A missing id becomes 0. Unless a row with id 0 exists, findById finds nothing and a new
        // blank entity fills the form.
        if (id == null) {
            id = 0L;
        }
        CustomDashboardData customDashboardData = customDashboardDataRepository.findById(id).orElseGet(CustomDashboardData::new);
        model.addAttribute("customDashboardData", customDashboardData);
        return "customdashboarddata";
    }

    @GetMapping(value = "/customdashboarddata/edit")
    public String customDashboardDataEdit(@RequestParam(required=false) Long id,
                        @RequestParam(required=false) boolean delete) {
        // Deletion needs the delete flag and a positive id. Any other combination changes nothing
        // and reports deletesuccess=false. The relative "../" path resolves from
        // /customdashboarddata/edit to /customdashboarddatalist.
        if (delete && id != null && id > 0) {
            customDashboardDataManagerService.deleteCustomDashboardDataById(id);
            return "redirect:../customdashboarddatalist?deletesuccess=true";
        } else {
            return "redirect:../customdashboarddatalist?deletesuccess=false";
        }
    }

    @PostMapping("/customdashboarddata")
    public String customDashboardDataSubmit(@Valid @ModelAttribute CustomDashboardData customDashboardData,
                               BindingResult result, Model model) {
        model.addAttribute("customdashboarddata", customDashboardData);
        // When validation fails, the form view is returned directly with the binding errors, so
        // nothing is saved.
        if (result.hasErrors()) {
            return "customdashboarddata";
        }
        customDashboardDataManagerService.saveCustomDashboardData(customDashboardData);
        model.addAttribute("success", true);
        // The redirect sends the browser to the list page, so a reload repeats the GET request and
        // not the save.
        return "redirect:/customdashboarddatalist?success=true";
    }

}
