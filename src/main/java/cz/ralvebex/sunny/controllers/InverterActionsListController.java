/*
 * Renders the inverter action list with every action from InverterActionServiceManager. It passes
 * the success and deletesuccess flags from the redirects of the action controller to the view for
 * status messages.
 */
package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.domain.InverterAction;
import cz.ralvebex.sunny.services.InverterActionServiceManager;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class InverterActionsListController {
    private final InverterActionServiceManager inverterActionServiceManager;

    @Autowired
    public InverterActionsListController(InverterActionServiceManager inverterActionServiceManager) {
        this.inverterActionServiceManager = inverterActionServiceManager;
    }

    @GetMapping("/inverteractionlist")
    public String inverterActionList(Model model,
            @RequestParam(required = false) boolean success,
            @RequestParam(required = false) boolean deletesuccess) {
        // The cast succeeds only when getAllInverterActions returns an ArrayList at runtime;
        // otherwise a ClassCastException is thrown.
        ArrayList<InverterAction> inverterActionDataSet = (ArrayList<InverterAction>) inverterActionServiceManager.getAllInverterActions();

        model.addAttribute("success", success);
        model.addAttribute("deletesuccess", deletesuccess);

        model.addAttribute("inverteractions", inverterActionDataSet);

        return "inverteractionlist";
    }
}
