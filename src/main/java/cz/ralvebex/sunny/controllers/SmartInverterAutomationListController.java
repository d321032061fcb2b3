package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.services.smartinverterautomations.SmartInverterAutomationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Lists automations.
 */
@Controller
public class SmartInverterAutomationListController {

    private final SmartInverterAutomationService smartInverterAutomationService;

    @Autowired
    public SmartInverterAutomationListController(SmartInverterAutomationService smartInverterAutomationService) {
        this.smartInverterAutomationService = smartInverterAutomationService;
    }

    /**
     * The flags are primitive booleans, so an absent success or deletesuccess parameter becomes
     * false. A plain visit and a redirect passing false therefore look the same to the view.
     */
    @GetMapping("/smartinverterautomationlist")
    public String smartInverterAutomationList(Model model, @RequestParam(required=false) boolean success,
                                              @RequestParam(required=false) boolean deletesuccess) {
        model.addAttribute("success", success);
        model.addAttribute("deletesuccess", deletesuccess);
        model.addAttribute("smartInverterAutomations", smartInverterAutomationService.loadAll());
        return "smartinverterautomationlist";
    }

}
