/*
 * Serves the web form for creating, editing and deleting smart inverter automations stored through
 * the repository. The GET handler loads one automation by id or a blank one. Both the GET and POST
 * handlers fill the model with the same three attributes, so the template always has the
 * automation plus the inverter and device setting lists. Deletion goes through a GET with a flag
 * and answers only with a redirect to the list page, whose query parameter reports the outcome.
 */
package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.domain.SmartInverterAutomation;
import cz.ralvebex.sunny.repositories.SmartInverterAutomationRepository;
import cz.ralvebex.sunny.services.DeviceSettingManagerService;
import cz.ralvebex.sunny.services.InverterManagerService;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller for smart inverter automation form.
 */
@Controller
public class SmartInverterAutomationController {
    private final SmartInverterAutomationRepository smartInverterAutomationRepository;
    private final InverterManagerService inverterManagerService;
    private final DeviceSettingManagerService deviceSettingManagerService;

    @Autowired
    public SmartInverterAutomationController(
        SmartInverterAutomationRepository smartInverterAutomationRepository,
        InverterManagerService inverterManagerService,
        DeviceSettingManagerService deviceSettingManagerService
    ) {
        this.smartInverterAutomationRepository = smartInverterAutomationRepository;
        this.inverterManagerService = inverterManagerService;
        this.deviceSettingManagerService = deviceSettingManagerService;
    }

    @GetMapping("/smartinverterautomation")
    public String smartInverter(Model model,
                                @RequestParam(required = false) Long id) {
        // A missing id becomes 0 so findById gets a non-null key; when no row has that id,
        // orElseGet builds a new empty automation and the form opens for creation.
        if (id == null) {
            id = 0L;
        }
        SmartInverterAutomation automation = smartInverterAutomationRepository.findById(id).orElseGet(SmartInverterAutomation::new);
        model.addAttribute("smartInverterAutomation", automation);
        model.addAttribute("inverterList", inverterManagerService.loadAll());
        model.addAttribute("devicesettings", deviceSettingManagerService.loadAll());

        return "smartinverterautomation";
    }

    @GetMapping("/smartinverterautomation/edit")
    public String smartInverterEdit(Model model,
                                    @RequestParam(required = false) Long id,
                                    @RequestParam(required = false) boolean delete) {

        // Deletes only when delete=true and the id is positive; a missing delete parameter binds
        // as false, so a plain visit such as ?id=5 redirects with deletesuccess=false without
        // touching the repository.
        if (delete && id != null && id > 0) {
            smartInverterAutomationRepository.deleteById(id);
            return "redirect:/smartinverterautomationlist?deletesuccess=true";
        }

        return "redirect:/smartinverterautomationlist?deletesuccess=false";
    }

    @PostMapping("/smartinverterautomation")
    public String smartInverterSubmit(@Valid @ModelAttribute SmartInverterAutomation automation, BindingResult result, Model model) {
        // The lists are added before the error check so that re-rendering the form after
        // validation errors still has its select options.
        model.addAttribute("smartInverterAutomation", automation);
        model.addAttribute("inverterList", inverterManagerService.loadAll());
        model.addAttribute("devicesettings", deviceSettingManagerService.loadAll());

        if (result.hasErrors()) {
            return "smartinverterautomation";
        }

        // Save scenario to database
        smartInverterAutomationRepository.save(automation);

        return "redirect:/smartinverterautomationlist?success=true";
    }

}
