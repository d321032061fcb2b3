package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.services.InverterManagerService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Lists the inverters. Each flag is null when its parameter is absent, so the view can tell "no
 * message" apart from a reported failure.
 */
@Controller
public class InverterListController {

    private final InverterManagerService inverterManagerService;

    @Autowired
    public InverterListController(InverterManagerService inverterManagerService) {
        this.inverterManagerService = inverterManagerService;
    }

    @GetMapping("/inverterlist")
    public String inverterList(Model model, @RequestParam(required=false) Boolean success,
                               @RequestParam(required=false) Boolean deletesuccess,
                               @RequestParam(required=false) Boolean resetremotesuccess) {
        // Boolean, not boolean: a failed save or reset redirects with false, which the view reports.
        model.addAttribute("success", success);
        model.addAttribute("deletesuccess", deletesuccess);
        model.addAttribute("resetremotesuccess", resetremotesuccess);
        // Read fresh on every request, so the list shows the stored state right after a redirect.
        model.addAttribute("inverters", inverterManagerService.loadAll());
        return "inverterlist";
    }

}
