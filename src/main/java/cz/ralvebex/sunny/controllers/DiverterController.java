/*
 * Edits and deletes Diverter entities directly through DiverterRepository. The form always gets
 * the dimmable devices and the full device-setting list, whether it is shown for the first time or
 * again after errors. Deletion empties both device-setting collections before removing the
 * diverter, all inside one transaction.
 */
package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.Diverter;
import cz.ralvebex.sunny.repositories.DiverterRepository;
import cz.ralvebex.sunny.services.DeviceManagerService;
import cz.ralvebex.sunny.services.DeviceSettingManagerService;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class DiverterController {

    private final DiverterRepository diverterRepository;
    private final DeviceManagerService deviceManagerService;
    private final DeviceSettingManagerService deviceSettingManagerService;

    @Autowired
    public DiverterController(DiverterRepository diverterRepository, DeviceManagerService deviceManagerService,
                              DeviceSettingManagerService deviceSettingManagerService) {
        this.diverterRepository = diverterRepository;
        this.deviceManagerService = deviceManagerService;
        this.deviceSettingManagerService = deviceSettingManagerService;
    }

    @GetMapping(value = "/diverter")
    public String diverterForm(Model model, @RequestParam(required=false) Long id) {
        Diverter diverter;
        // With no id or a non-positive id, a new diverter filled with preset form defaults is
        // shown. With an id that is not found, an empty Diverter is used instead.
        if (id == null || id <= 0L) {
            diverter = new Diverter("Diverter 1", 10f, 300, -200, "solax_exported_power", true, 0);
        } else {
            diverter = diverterRepository.findById(id).orElse(new Diverter());
        }
        // The export key falls back to "solax_exported_power" when it is null or empty, including
        // on a loaded diverter that has no key.
        if (diverter.getExportInfoDataKey() == null || diverter.getExportInfoDataKey().isEmpty()) {
            diverter.setExportInfoDataKey("solax_exported_power");
        }
        List<Device> devices = deviceManagerService.loadAllDimmableDevices();
        model.addAttribute("diverter", diverter);
        model.addAttribute("devices", devices);

        // The same full setting list is added under two names, so each of the form's two setting
        // selectors has all the options.
        model.addAttribute("devicesettings", deviceSettingManagerService.loadAll());
        model.addAttribute("devicesettingshard", deviceSettingManagerService.loadAll());
        return "diverter";
    }

    @PostMapping("/diverter")
    public String diverterSubmit(@Valid @ModelAttribute Diverter diverter,
                                 BindingResult result, Model model) {
        // Option lists are reloaded before the error check, because a re-rendered form after a
        // validation failure still needs them.
        List<Device> devices = deviceManagerService.loadAllDimmableDevices();
        model.addAttribute("devices", devices);
        model.addAttribute("devicesettings", deviceSettingManagerService.loadAll());
        model.addAttribute("devicesettingshard", deviceSettingManagerService.loadAll());
        if (result.hasErrors()) {
            return "diverter";
        }
        // Saving inserts or updates according to the diverter's id, and then redirects to the
        // list.
        diverterRepository.save(diverter);
        return "redirect:/diverterlist?success=true";
    }

    @GetMapping(value = "/diverter/edit")
    @Transactional
    public String diverterEdit(@RequestParam Long id,
                               @RequestParam(required = false, defaultValue = "false") boolean delete) {
        // id is a required parameter, so a request without it is rejected before this method runs.
        // When the id is not found, nothing is deleted, but deletesuccess=true is still reported.
        if (delete && (id != null && id > 0)) {
            Optional<Diverter> diverterOpt = diverterRepository.findById(id);

            if (diverterOpt.isPresent()) {
                Diverter diverter = diverterOpt.get();
                // Both setting collections are emptied and saved first, so the diverter no longer
                // references any device setting when its row is deleted. @Transactional keeps the
                // find, save and delete in one transaction.
                diverter.getDeviceSettings().clear();
                diverter.getDeviceSettingsHard().clear();

                diverterRepository.save(diverter);
                diverterRepository.delete(diverter);
            }
            return "redirect:/diverterlist?deletesuccess=true";
        }
        // A request without the delete flag goes to the edit form for this id.
        return "redirect:/diverter?id=" + id;
    }

}
