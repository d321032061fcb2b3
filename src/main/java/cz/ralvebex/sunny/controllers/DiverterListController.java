/*
 * Lists all stored diverters for the diverter list page. The success and deletesuccess query flags
 * from the submit and delete redirects are passed on to the view.
 */
package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.domain.Diverter;
import cz.ralvebex.sunny.repositories.DiverterRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class DiverterListController {

    private final DiverterRepository diverterRepository;

    @Autowired
    public DiverterListController(DiverterRepository diverterRepository) {
        this.diverterRepository = diverterRepository;
    }

    @GetMapping("/diverterlist")
    public String diverterList(Model model, @RequestParam(required=false) boolean success,
                               @RequestParam(required=false) boolean deletesuccess) {
        // The Iterable from findAll is cast to List, so the repository must return a List. Both
        // flags default to false when absent.
        List<Diverter> diverters = (List<Diverter>) diverterRepository.findAll();
        model.addAttribute("success", success);
        model.addAttribute("deletesuccess", deletesuccess);
        model.addAttribute("diverters", diverters);
        return "diverterlist";
    }

}
