/*
 * Serves the main settings page and exports or imports configuration as a JSON file. The settings
 * form is loaded from and saved through SunnyConfigurationService. Export and import both go
 * through a per-request temp file, because ConfigurationExportImportService works with file paths
 * rather than streams. Status flags reach the page only as query parameters on a redirect, for
 * example success=true after a save or importfailed=true after an import error.
 */
package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.domain.MainConfiguration;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import cz.ralvebex.sunny.services.database.ConfigurationExportImportService;

import jakarta.validation.Valid;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class ConfigurationController {

    private final SunnyConfigurationService sunnyConfigurationService;

    @Autowired
    private ConfigurationExportImportService configurationExportImportService;

    @Autowired
    public ConfigurationController(SunnyConfigurationService sunnyConfigurationService) {
        this.sunnyConfigurationService = sunnyConfigurationService;
    }

    @GetMapping(value = "/configuration")
    public String configuration(Model model, @RequestParam(required=false) boolean success,
                                @RequestParam(required=false) boolean notconfigured) {
        // The success and notconfigured flags are primitive booleans with required=false, so
        // Spring binds them to false when the query string omits them.
        MainConfiguration configuration = sunnyConfigurationService.loadIntoMainConfiguration();
        model.addAttribute("success", success);
        model.addAttribute("notconfigured", notconfigured);
        model.addAttribute("configuration", configuration);
        // The password is blanked after the object is added to the model. This still hides it,
        // because the model holds this same object and the view is rendered only after the method
        // returns.
        configuration.setPassword(""); // don't let be shown the old password anywhere
        return "configuration";
    }

    @PostMapping("/configuration")
    public String configurationSubmit(@Valid @ModelAttribute("configuration") MainConfiguration configuration,
                                      BindingResult result, Model model) {
        model.addAttribute("configuration", configuration);
        // When validation fails, the submitted object is rendered again, so the user keeps what
        // they typed and sees the errors.
        if (result.hasErrors()) {
            return "configuration";
        }
        sunnyConfigurationService.saveAsMainConfiguration(configuration);
        model.addAttribute("success", true);
        // A redirect after saving means a browser reload repeats the GET request, not the POST.
        // The page then reads success from the query string.
        return "redirect:/configuration?success=true";
    }

    /**
     * Downloads the JSON file the export service writes (through a temp file).
     */
    @GetMapping("/configuration/export")
    public ResponseEntity<byte[]> configurationExport() throws IOException {
        // The export service writes to the temp file, and its bytes are read into memory before
        // the finally block deletes it.
        Path file = Files.createTempFile("sunny-configuration", ".json");
        try {
            configurationExportImportService.exportConfiguration(file.toString());
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"sunny-configuration.json\"")
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(Files.readAllBytes(file));
        } finally {
            // Deletion runs after readAllBytes has already produced the body. It also runs when
            // the export throws, so temp files do not pile up.
            Files.deleteIfExists(file);
        }
    }

    /**
     * Imports an uploaded export file; stored settings take effect after a restart.
     */
    @PostMapping("/configuration/import")
    public String configurationImport(@RequestParam MultipartFile file,
                                      @RequestParam(required=false) boolean clearExisting) throws IOException {
        // The upload is copied to a temp file because importConfiguration takes a path.
        // clearExisting defaults to false when it is absent.
        Path path = Files.createTempFile("sunny-configuration", ".json");
        try {
            file.transferTo(path);
            configurationExportImportService.importConfiguration(path.toString(), clearExisting);
            return "redirect:/configuration?imported=true";
        } catch (Exception e) {
            // Any failure, from the copy or from the import, is caught and printed through
            // NicePrinter according to the debug_mode setting. The user is redirected with
            // importfailed=true, and the temp file is still deleted in finally.
            NicePrinter.nicePrint("Configuration import failed: " + e.getMessage(), sunnyConfigurationService.getSetting("debug_mode"));
            return "redirect:/configuration?importfailed=true";
        } finally {
            Files.deleteIfExists(path);
        }
    }
    
}
