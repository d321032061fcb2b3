/*
 * Shows, saves and deletes EmailNotification entries. Each form is given every device setting as a
 * possible notification condition. Both the GET and POST handlers fill in lastSent when it is
 * missing and raise notificationDelay to at least 1. Saves and deletes go through
 * NotificationServiceManager and redirect to the notification list with a status flag.
 */
package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.domain.EmailNotification;
import cz.ralvebex.sunny.repositories.NotificationRepository;
import cz.ralvebex.sunny.services.DeviceSettingManagerService;
import cz.ralvebex.sunny.services.NotificationServiceManager;

import jakarta.validation.Valid;

import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class EmailNotificationController {

    private final NotificationServiceManager notificationServiceManager;
    private final NotificationRepository notificationRepository;
    private final DeviceSettingManagerService deviceSettingManagerService;

    @Autowired
    public EmailNotificationController(NotificationServiceManager notificationServiceManager, NotificationRepository notificationRepository,
                                       DeviceSettingManagerService deviceSettingManagerService) {
        this.notificationServiceManager = notificationServiceManager;
        this.notificationRepository = notificationRepository;
        this.deviceSettingManagerService = deviceSettingManagerService;
    }

    @GetMapping(value = "/emailnotification")
    public String emailnotificationFunc(Model model, @RequestParam(required=false) Long id) {
        // A missing id becomes 0, so unless a row with id 0 exists, a new blank notification is
        // shown.
        if (id == null) {
            id = 0L;
        }
        EmailNotification emailNotification = notificationRepository.findById(id).orElseGet(EmailNotification::new);
        // A missing lastSent is shown as one year before now, so the form always displays a date.
        if (emailNotification.getLastSent() == null) {
            emailNotification.setLastSent(LocalDateTime.now().minusYears(1));
        }
        // Any delay below 1 is raised to 1, so both 0 and -5 become 1.
        if (emailNotification.getNotificationDelay() < 1) {
            emailNotification.setNotificationDelay(1);
        }
        model.addAttribute("emailnotification", emailNotification);
        model.addAttribute("notificationConditions", deviceSettingManagerService.loadAll());
        return "emailnotification";
    }

    @GetMapping(value = "/emailnotification/edit")
    public String notificationEdit(Model model, @RequestParam(required=false) Long id,
                               @RequestParam(required=false) boolean delete) {
        // Deletion needs the delete flag and a positive id. Otherwise nothing is removed and
        // deletesuccess=false is reported. The relative "../" path resolves to /notificationlist.
        if (delete && id != null && id > 0) {
            model.addAttribute("notificationConditions", deviceSettingManagerService.loadAll());
            notificationServiceManager.deleteEmailNotificationById(id);
            return "redirect:../notificationlist?deletesuccess=true";
        } else {
            return "redirect:../notificationlist?deletesuccess=false";
        }
    }

    @PostMapping("/emailnotification")
    public String emailNotificationSubmit(@Valid @ModelAttribute("emailnotification") EmailNotification emailNotification,
                               BindingResult result, Model model) {
        model.addAttribute("emailnotification", emailNotification);
        // The condition list is loaded before the error check, so a form re-rendered after a
        // validation failure still has its options.
        model.addAttribute("notificationConditions", deviceSettingManagerService.loadAll());
        if (result.hasErrors()) {
            return "emailnotification";
        }
        // The same defaults are applied again after validation. Every record saved here therefore
        // has a lastSent value and a delay of at least 1, even when the form sent none.
        if (emailNotification.getLastSent() == null) {
            emailNotification.setLastSent(LocalDateTime.now().minusYears(1));
        }
        if (emailNotification.getNotificationDelay() < 1) {
            emailNotification.setNotificationDelay(1);
        }
        notificationServiceManager.saveEmailNotification(emailNotification);
        model.addAttribute("success", true);
        return "redirect:/notificationlist?success=true";
    }

}
