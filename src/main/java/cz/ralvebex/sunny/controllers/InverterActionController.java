/*
 * Shows, saves and deletes inverter actions. The GET form loads an existing action by id or a
 * blank one, together with all device settings and inverters for the view. The POST validates and
 * saves the bound action, then redirects to the list. The edit mapping only performs deletes and
 * always redirects, with deletesuccess reporting whether a delete was attempted.
 */
package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.domain.InverterAction;
import cz.ralvebex.sunny.repositories.InverterActionRepository;
import cz.ralvebex.sunny.services.DeviceSettingManagerService;
import cz.ralvebex.sunny.services.InverterActionServiceManager;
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

@Controller
public class InverterActionController {
    private final InverterActionRepository inverterActionRepository;
    private final InverterActionServiceManager inverterActionServiceManager;
    private final DeviceSettingManagerService deviceSettingManagerService;
    private final InverterManagerService inverterManagerService;

    @Autowired
    public InverterActionController(InverterActionRepository inverterActionRepository, InverterActionServiceManager inverterActionServiceManager, DeviceSettingManagerService deviceSettingManagerService, InverterManagerService inverterManagerService) {
        this.inverterActionRepository = inverterActionRepository;
        this.inverterActionServiceManager = inverterActionServiceManager;
        this.deviceSettingManagerService = deviceSettingManagerService;
        this.inverterManagerService = inverterManagerService;
    }

    @GetMapping("/inverteraction")
    public String inverterAction(Model model,
            @RequestParam(required = false) Long id) {

        // A null id would make findById throw IllegalArgumentException, so 0 is used instead. When
        // no row has the id, orElseGet supplies a new InverterAction, so the same page serves both
        // creating and editing.
        if(id == null) {
            id = 0L;
        }
        InverterAction inverterAction = inverterActionRepository.findById(id).orElseGet(InverterAction::new);

        model.addAttribute("devicesettings", deviceSettingManagerService.loadAll());
        model.addAttribute("inverters", inverterManagerService.loadAll());

        model.addAttribute("inverterAction", inverterAction);

        return "inverteraction";
    }

    @GetMapping("/inverteraction/edit")
    public String inverterActionEdit(Model model,
            @RequestParam(required = false) Long id,
            @RequestParam(required = false)  boolean delete) {

        // These lists go into the model even though both branches below return a redirect.
        model.addAttribute("devicesettings", deviceSettingManagerService.loadAll());
        model.addAttribute("inverters", inverterManagerService.loadAll());

        // Delete if the id is given
        if (delete && id != null && id > 0) {
            inverterActionServiceManager.deleteInverterActionById(id);
            // The "../" is resolved against /inverteraction/edit, which leads to
            // /inverteractionlist.
            return "redirect:../inverteractionlist?deletesuccess=true";
        } else {
            return "redirect:../inverteractionlist?deletesuccess=false";
        }
    }

    @PostMapping("/inverteraction")
    public String inverterActionSubmit(@Valid @ModelAttribute("inverterAction") InverterAction inverterAction,
            BindingResult result,
            Model model) {
        // The action and both lists are put back so the form can be re-rendered with the user's
        // input and error messages.
        model.addAttribute("inverterAction", inverterAction);
        model.addAttribute("devicesettings", deviceSettingManagerService.loadAll());
        model.addAttribute("inverters", inverterManagerService.loadAll());

        // On validation errors the form view is returned and nothing is saved.
        if (result.hasErrors()) {
            return "inverteraction";
        }

        // save data
        inverterActionServiceManager.saveInverterAction(inverterAction);

        // The list page takes success from the redirect's query parameter, not from this model
        // attribute.
        model.addAttribute("success", true);
        return "redirect:/inverteractionlist?success=true";
    }
}
