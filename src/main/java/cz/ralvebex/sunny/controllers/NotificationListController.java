package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.services.NotificationServiceManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class NotificationListController {

    private final NotificationServiceManager notificationServiceManager;

    @Autowired
    public NotificationListController(NotificationServiceManager notificationServiceManager) {
        this.notificationServiceManager = notificationServiceManager;
    }

    /**
     * The flags are primitive, so Spring maps an absent parameter to false. The view sees the same
     * false with no parameter as with a redirect that passed false.
     */
    @GetMapping("/notificationlist")
    public String notificationList(Model model, @RequestParam(required=false) boolean success,
                                   @RequestParam(required=false) boolean deletesuccess) {
        model.addAttribute("success", success);
        model.addAttribute("deletesuccess", deletesuccess);
        model.addAttribute("notifications", notificationServiceManager.loadAll());
        return "notificationlist";
    }

}
