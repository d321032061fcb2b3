package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.domain.MainConfiguration;
import cz.ralvebex.sunny.services.SunnyConfigurationService;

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
public class ConfigurationController {

    private final SunnyConfigurationService sunnyConfigurationService;

    @Autowired
    public ConfigurationController(SunnyConfigurationService sunnyConfigurationService) {
        this.sunnyConfigurationService = sunnyConfigurationService;
    }

    /**
     * Both flags default to false when absent; they only toggle messages in the view.
     */
    @GetMapping(value = "/configuration")
    public String configuration(Model model, @RequestParam(required=false) boolean success,
                                @RequestParam(required=false) boolean notconfigured) {
        MainConfiguration configuration = sunnyConfigurationService.loadIntoMainConfiguration();
        model.addAttribute("success", success);
        model.addAttribute("notconfigured", notconfigured);
        model.addAttribute("configuration", configuration);
        // Blanked after being put in the model, which holds the same object, so the rendered form
        // never carries the stored password.
        configuration.setPassword(""); // don't let be shown the old password anywhere
        return "configuration";
    }

    @PostMapping("/configuration")
    public String configurationSubmit(@Valid @ModelAttribute("configuration") MainConfiguration configuration,
                                      BindingResult result, Model model) {
        // Re-added so a failed validation re-renders the form with the user's input and errors.
        model.addAttribute("configuration", configuration);
        if (result.hasErrors()) {
            return "configuration";
        }
        sunnyConfigurationService.saveAsMainConfiguration(configuration);
        model.addAttribute("success", true);
        // Redirect after a successful post so a browser refresh does not resubmit; the success
        // model attribute above is not carried by this redirect.
        return "redirect:/configuration?success=true";
    }
    
}
