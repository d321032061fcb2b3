/*
 * Serves the inverter setup pages. The GET form handler shows a stored or new inverter. The POST
 * handler copies the connection fields that match the chosen communication type onto the bound
 * inverter and saves it. Two more GET handlers delete an inverter or reset its battery control.
 * After each save or delete, the Modbus service cache and the write-service cache are invalidated
 * for that inverter id. The save and reset handlers catch exceptions and redirect to the inverter
 * list with a false flag instead of showing an error page.
 */
package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.domain.SmartInverterAutomation;
import cz.ralvebex.sunny.domain.inverter.CloudApiDetails;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.domain.inverter.LocalAPIDetails;
import cz.ralvebex.sunny.domain.inverter.ModbusRTUDetails;
import cz.ralvebex.sunny.domain.inverter.ModbusTCPDetails;
import cz.ralvebex.sunny.repositories.InverterRepository;
import cz.ralvebex.sunny.repositories.SmartInverterAutomationRepository;
import cz.ralvebex.sunny.services.InverterManagerService;
import cz.ralvebex.sunny.services.collectors.collectorfactories.InverterCollectorFactory;
import cz.ralvebex.sunny.services.modbus.ModbusServiceFactory;
import cz.ralvebex.sunny.services.smartinverterautomations.InverterWriteServiceFactory;
import cz.ralvebex.sunny.services.smartinverterautomations.InverterWriteServiceInterface;
import cz.ralvebex.sunny.services.smartinverterautomations.SmartInverterAutomationService;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@SuppressWarnings("java:S1192")
@Controller
public class InverterController {
    private final InverterManagerService inverterManagerService;
    private final InverterRepository inverterRepository;
    private final SmartInverterAutomationRepository smartInverterAutomationRepository;
    /**
     * Holds write services per inverter id; this controller drops an entry after a save or delete
     * and looks one up again for the battery-control reset.
     */
    private final InverterWriteServiceFactory inverterWriteServiceFactory;
    private final SmartInverterAutomationService smartInverterAutomationService;
    /**
     * Its per-inverter cache is invalidated by id here whenever an inverter is saved or deleted.
     */
    private final ModbusServiceFactory modbusServiceFactory;

    @Autowired
    // The constructor is automatically used by Spring to inject dependencies
    public InverterController(InverterManagerService inverterManagerService, InverterRepository inverterRepository, SmartInverterAutomationRepository smartInverterAutomationRepository, InverterWriteServiceFactory inverterWriteServiceFactory, SmartInverterAutomationService smartInverterAutomationService, ModbusServiceFactory modbusServiceFactory) {
        this.inverterManagerService = inverterManagerService;
        this.inverterRepository = inverterRepository;
        this.smartInverterAutomationRepository = smartInverterAutomationRepository;
        this.inverterWriteServiceFactory = inverterWriteServiceFactory;
        this.smartInverterAutomationService = smartInverterAutomationService;
        this.modbusServiceFactory = modbusServiceFactory;
    }

    @GetMapping("/inverter")
    public String inverter(Model model, @RequestParam(required = false) Long id) {
        // A missing id becomes 0 so the lookup below still runs. When no stored inverter has the
        // id, an empty Inverter is shown, so the same page serves both creating and editing.
        if (id == null) {
            id = 0L;
        }

        // Fetch inverter from repository or create a new one if not found
        Inverter inverter = inverterRepository.findById(id).orElseGet(Inverter::new);

        // If the inverter doesn't have connection details, create new LocalAPIDetails object for the UI
        if (inverter.getConnectionDetails() == null) {
            inverter.setConnectionDetails(new LocalAPIDetails());  // Default choice is LocalAPI
        }

        // Add connectionMethods and inverter to the model
        model.addAttribute("connectionMethods", InverterCollectorFactory.ConnectionMethod.values());
        // The view gets every ConnectionMethod constant for its selector, together with an
        // inverter whose details are no longer null.
        model.addAttribute("inverter", inverter);

        // Return the view name
        return "inverter";
    }

    @PostMapping("/inverter")
    public String inverterSubmit(
            @Valid @ModelAttribute Inverter inverter,
            BindingResult result,
            Model model,
            @RequestParam(required = false) String connectionDetailsCommunicationType,
            @RequestParam(required = false) String connectionDetailsLocalApiIp,
            @RequestParam(required = false) String connectionDetailsLocalApiPassword,
            @RequestParam(required = false) String connectionDetailsLocalApiTokenId,
            @RequestParam(required = false) String connectionDetailsDevicePath,
            @RequestParam(required = false) Integer connectionDetailsBaudRate,
            @RequestParam(required = false) Integer connectionDetailsDataBits,
            @RequestParam(required = false) Integer connectionDetailsStopBits,
            @RequestParam(required = false) String connectionDetailsParity,
            @RequestParam(required = false) String connectionDetailsEncoding,
            @RequestParam(required = false) String connectionDetailsIp,
            @RequestParam(required = false) Integer connectionDetailsPort,
            @RequestParam(required = false) String connectionDetailsCloudUrl,
            @RequestParam(required = false) String connectionDetailsCloudApiKey,
            @RequestParam(required = false) String connectionDetailsWifiDongleCode,
            @RequestParam(required = false) String connectionDetailsWifiSsid,
            @RequestParam(required = false) String connectionDetailsWifiPassword,
            @RequestParam(required = false) String connectionDetailsAdminPassword
    ) {
        // Everything from the switch to the cache calls sits in one try block. A missing type, an
        // unknown type or a failing save therefore all end in the same success=false redirect.
        try {
            // Manually map the fields based on connectionDetailsCommunicationType
            switch (connectionDetailsCommunicationType) {
                // Switching on a null String throws NullPointerException, so a request without
                // connectionDetailsCommunicationType ends in the catch below. The labels match
                // exactly and are case-sensitive.
                case "LocalAPI":
                    // If the inverter already has LocalAPIDetails, update them
                    if (inverter.getConnectionDetails() instanceof LocalAPIDetails existingLocalAPIDetails) {
                        // Updating in place keeps the details object and leaves the inverter's
                        // active flag as it was bound from the form.
                        existingLocalAPIDetails.setIp(connectionDetailsLocalApiIp);
                        existingLocalAPIDetails.setLocalPassword(connectionDetailsLocalApiPassword);
                        existingLocalAPIDetails.setTokenId(connectionDetailsLocalApiTokenId);
                    } else {
                        // If no LocalAPIDetails exists, create a new one
                        LocalAPIDetails localAPIDetails = new LocalAPIDetails();
                        localAPIDetails.setIp(connectionDetailsLocalApiIp);
                        localAPIDetails.setLocalPassword(connectionDetailsLocalApiPassword);
                        localAPIDetails.setTokenId(connectionDetailsLocalApiTokenId);
                        inverter.setConnectionDetails(localAPIDetails);
                        // The inverter is switched on only when its details are replaced by a new
                        // object of this type. The other three cases follow the same rule.
                        inverter.setActive(true);  // Automatically set active
                    }
                    break;

                case "ModbusRTU":
                    // If the inverter already has ModbusRTUDetails, update them
                    if (inverter.getConnectionDetails() instanceof ModbusRTUDetails existingModbusRTUDetails) {
                        existingModbusRTUDetails.setDevicePath(connectionDetailsDevicePath);
                        existingModbusRTUDetails.setBaudRate(connectionDetailsBaudRate);
                        existingModbusRTUDetails.setDataBits(connectionDetailsDataBits);
                        existingModbusRTUDetails.setStopBits(connectionDetailsStopBits);
                        existingModbusRTUDetails.setParity(connectionDetailsParity);
                        existingModbusRTUDetails.setEncoding(connectionDetailsEncoding);
                    } else {
                        // If no ModbusRTUDetails exists, create a new one
                        ModbusRTUDetails modbusRTUDetails = new ModbusRTUDetails();
                        modbusRTUDetails.setDevicePath(connectionDetailsDevicePath);
                        modbusRTUDetails.setBaudRate(connectionDetailsBaudRate);
                        modbusRTUDetails.setDataBits(connectionDetailsDataBits);
                        modbusRTUDetails.setStopBits(connectionDetailsStopBits);
                        modbusRTUDetails.setParity(connectionDetailsParity);
                        modbusRTUDetails.setEncoding(connectionDetailsEncoding);
                        inverter.setConnectionDetails(modbusRTUDetails);
                        inverter.setActive(true);  // Automatically set active
                    }
                    break;

                case "ModbusTCP":
                    // If the inverter already has ModbusTCPDetails, update them
                    if (inverter.getConnectionDetails() instanceof ModbusTCPDetails existingModbusTCPDetails) {
                        // Every setter gets its request value as given, so a stored field the form
                        // did not send is overwritten with null.
                        existingModbusTCPDetails.setIp(connectionDetailsIp);
                        existingModbusTCPDetails.setPort(connectionDetailsPort);
                        existingModbusTCPDetails.setWifiSsid(connectionDetailsWifiSsid);
                        existingModbusTCPDetails.setWifiPassword(connectionDetailsWifiPassword);
                        existingModbusTCPDetails.setAdminPassword(connectionDetailsAdminPassword);
                    } else {
                        // If no ModbusTCPDetails exists, create a new one
                        ModbusTCPDetails modbusTCPDetails = new ModbusTCPDetails();
                        modbusTCPDetails.setIp(connectionDetailsIp);
                        modbusTCPDetails.setPort(connectionDetailsPort);
                        modbusTCPDetails.setWifiSsid(connectionDetailsWifiSsid);
                        modbusTCPDetails.setWifiPassword(connectionDetailsWifiPassword);
                        modbusTCPDetails.setAdminPassword(connectionDetailsAdminPassword);

                        inverter.setConnectionDetails(modbusTCPDetails);
                        inverter.setActive(true);  // Automatically set active
                    }
                    break;

                case "CloudAPI":
                    // If the inverter already has CloudApiDetails, update them
                    if (inverter.getConnectionDetails() instanceof CloudApiDetails existingCloudApiDetails) {
                        existingCloudApiDetails.setCloudUrl(connectionDetailsCloudUrl);
                        existingCloudApiDetails.setCloudApiKey(connectionDetailsCloudApiKey);
                        existingCloudApiDetails.setWifiDongleCode(connectionDetailsWifiDongleCode);
                    } else {
                        // If no CloudApiDetails exists, create a new one
                        CloudApiDetails cloudAPIDetails = new CloudApiDetails();
                        cloudAPIDetails.setCloudUrl(connectionDetailsCloudUrl);
                        cloudAPIDetails.setCloudApiKey(connectionDetailsCloudApiKey);
                        cloudAPIDetails.setWifiDongleCode(connectionDetailsWifiDongleCode);
                        inverter.setConnectionDetails(cloudAPIDetails);
                        inverter.setActive(true);  // Automatically set active
                    }
                    break;

                default:
                    // An unrecognised type throws before anything is saved, and the catch below
                    // reports failure.
                    throw new IllegalArgumentException("Unsupported connection method: " + connectionDetailsCommunicationType);
            }

            NicePrinter.nicePrint("Inverter: " + inverter, "true");

            // Add attributes back to the model so they are available in case of errors
            model.addAttribute("inverter", inverter);
            model.addAttribute("connectionMethods", InverterCollectorFactory.ConnectionMethod.values());

            // Errors are checked only after the mapping, so a redisplayed form keeps the
            // connection fields just entered.
            if (result.hasErrors()) {
                return "inverter";  // Show the form again in case of validation errors
            }

            // Save inverter using the manager service
            inverterManagerService.saveInverter(inverter);
            // Connections and write services are rebuilt from the saved address and settings.
            modbusServiceFactory.invalidateCache(inverter.getId());
            inverterWriteServiceFactory.removeWriteServiceFromCache(inverter.getId());

            model.addAttribute("success", true);  // Success message
            return "redirect:/inverterlist?success=true";  // Redirect to inverter list
        } catch (Exception e) {
            // Any failure is only printed to standard error. If the exception comes after
            // saveInverter, for example from a cache call, the inverter stays stored even though
            // the list reports success=false.
            e.printStackTrace();
            return "redirect:/inverterlist?success=false";
        }
    }

    /**
     * Deletion runs only with delete=true and a positive id; any other request changes nothing and
     * reports deletesuccess=false. The relative ../ resolves from /inverter/edit to /inverterlist.
     * The transaction annotation makes the unlinking saves and the delete run in one transaction.
     */
    @GetMapping("/inverter/edit")
    @Transactional
    public String inverterEdit(Model model, @RequestParam(required = false) Long id, @RequestParam(required = false) boolean delete) {
        if (delete && id != null && id > 0) {
            Optional<Inverter> inverterOpt = inverterRepository.findById(id);
            // A positive id that matches no inverter still ends in deletesuccess=true.
            if (inverterOpt.isPresent()) {
                Inverter inverter = inverterOpt.get();

                // Remove this inverter from all SmartInverterAutomations it's part of
                if (inverter.getAppliedAutomations() != null) {
                    // The link is removed on each automation's side and that automation is saved.
                    // The inverter's own set is cleared only after the loop, because clearing it
                    // while it is being iterated would disturb the iteration.
                    for (SmartInverterAutomation automation : inverter.getAppliedAutomations()) {
                        // Remove inverter from the automation
                        automation.getInvertersApplied().remove(inverter);
                        // Save the updated SmartInverterAutomation
                        smartInverterAutomationRepository.save(automation);
                    }
                    // Clear the set on the inverter side
                    inverter.getAppliedAutomations().clear();
                }

                // Now the inverter can be safely deleted
                inverterManagerService.deleteInverter(inverter);
                // The caches are dropped by the request id, and only after the delete call
                // returns; a delete that throws leaves them in place.
                modbusServiceFactory.invalidateCache(id);
                inverterWriteServiceFactory.removeWriteServiceFromCache(id);
            }
            return "redirect:../inverterlist?deletesuccess=true";
        }
        return "redirect:../inverterlist?deletesuccess=false";
    }

    /**
     * Asks the inverter's write service to reset battery control. Only when that returns true does
     * it call resetInverterState on the automation service. The id parameter is required, so
     * Spring rejects requests without it before this method runs.
     */
    @GetMapping("/inverter/reset-battery-control")
    public String resetBatteryControl(@RequestParam Long id) {
        try {
            InverterWriteServiceInterface writeService = inverterWriteServiceFactory.getInverterWriteService(id);
            boolean result = writeService.resetBatteryControl();
            if (result) {
                smartInverterAutomationService.resetInverterState(id);
            }
            // The boolean goes straight into the query flag; for example, resetremotesuccess=false
            // when resetBatteryControl returned false.
            return "redirect:/inverterlist?resetremotesuccess=" + result;
        } catch (Exception e) {
            // Any exception reports false, including one from resetInverterState after the
            // inverter reset itself succeeded.
            e.printStackTrace();
            return "redirect:/inverterlist?resetremotesuccess=false";
        }
    }
}
