/*
 * Runs a scheduled pass over all stored email notifications, checks each one's device-setting
 * conditions, and posts start and end emails through the sunnyhome.click API. Each notification's
 * persisted notificationActive flag and lastSent time carry state between passes, so a
 * notification fires once per activation and then waits until its conditions stop holding.
 * sendNotification trims the API settings, builds an EmailNotificationDTO whose body placeholders
 * are filled from InfoData, serializes it with Gson and hands it to SunnyHomeClickAPIManager. The
 * remaining public methods pass straight through to NotificationRepository.
 */
package cz.ralvebex.sunny.services;

import com.google.gson.Gson;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.domain.DeviceSetting;
import cz.ralvebex.sunny.domain.EmailNotification;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.repositories.NotificationRepository;
import cz.ralvebex.sunny.services.collectors.DataCollectorAbstractService;
import cz.ralvebex.sunny.services.datasenders.SunnyHomeClickAPIManager;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class NotificationServiceManager extends DataCollectorAbstractService {

    /**
     * Prefix put in front of every console line this class prints.
     */
    public static final String SUNNYHOME_NOTIFICATION = "SUNNYHOME NOTIFICATION:";

    private final SunnyConfigurationService sunnyConfigurationService;

    private final NotificationRepository notificationRepository;

    private final DeviceSettingManagerService deviceSettingManagerService;

    private final EventEntryManagerService eventEntryManagerService;

    private final SunnyHomeClickAPIManager sunnyHomeClickAPIManager;

    /**
     * Base URL from configuration; sendNotification appends the per-user email endpoint to it.
     */
    @Value("${sunnyhomeonline.url}")
    private String sunnyHomeOnlineUrl;


    /**
     * As a data collector this class contributes nothing: it always returns an empty map.
     */
    @Override
    public HashMap<String, Map.Entry<String, String>> collectData() {
        return new HashMap<>();
    }

    /**
     * Request payload for the email endpoint; Gson turns these three field names into the JSON
     * keys.
     */
    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    public static class EmailNotificationDTO {
        private String email;
        private String subject;
        private String body;
    }


    @Autowired
    public NotificationServiceManager(
	    final EventEntryManagerService eventEntryManagerService,
	    final InfoDataManagerService infoDataManagerService,
	    final DeviceSettingManagerService deviceSettingManagerService,
	    final SunnyConfigurationService sunnyConfigurationService,
	    final NotificationRepository notificationRepository,
	    final SunnyHomeClickAPIManager sunnyHomeClickAPIManager) {
	// The base class keeps infoDataManagerService, and getEmailNotificationDTO reads it back
	// through getInfoDataManagerService.
	super(infoDataManagerService);
	this.sunnyConfigurationService = sunnyConfigurationService;
	this.notificationRepository = notificationRepository;
	this.deviceSettingManagerService = deviceSettingManagerService;
	this.eventEntryManagerService = eventEntryManagerService;
	this.sunnyHomeClickAPIManager = sunnyHomeClickAPIManager;
    }

    /**
     * fixedDelay counts from the end of the previous run, so a slow API call postpones the next
     * pass instead of overlapping it.
     */
    @Scheduled(fixedDelay = 10_000) // 10 seconds
    public void automateNotifications() {

	if(sunnyConfigurationService.getSetting("sunnyhome_click_user") == null || sunnyConfigurationService.getSetting("sunnyhome_click_token") == null || sunnyConfigurationService.getSetting("sunnyhome_click_email") == null) {
	    NicePrinter.nicePrint(SUNNYHOME_NOTIFICATION + " Missing sunnyhome.click API settings, skipping notifications.", sunnyConfigurationService.getSetting("debug_mode"));
	    return;
	} else if( sunnyConfigurationService.getSetting("sunnyhome_click_user").isEmpty() || sunnyConfigurationService.getSetting("sunnyhome_click_token").isEmpty() || sunnyConfigurationService.getSetting("sunnyhome_click_email").isEmpty()) {
	    NicePrinter.nicePrint(SUNNYHOME_NOTIFICATION + " Missing sunnyhome.click API settings (empty), skipping notifications.", sunnyConfigurationService.getSetting("debug_mode"));
	    return;
	}

	// Get all notifications
	final Iterable<EmailNotification> notifications = notificationRepository.findAll();
	// Notifications are handled one by one; a disabled one is skipped entirely, including the end
	// handling below.
	for (final EmailNotification emailNotification : notifications) {
	    NicePrinter.nicePrint(SUNNYHOME_NOTIFICATION + " Processing notification " + emailNotification.getNotificationName(), this.sunnyConfigurationService.getSetting("debug_mode"));
	    if (emailNotification.isEnabled()) {

		NicePrinter.nicePrint(SUNNYHOME_NOTIFICATION + " Notification " + emailNotification.getNotificationName() + " is enabled.", this.sunnyConfigurationService.getSetting("debug_mode"));
		// Check if conditions are valid
		if (conditionsValid(emailNotification)) {
		    NicePrinter.nicePrint(SUNNYHOME_NOTIFICATION + " Notification " + emailNotification.getNotificationName() + " conditions are valid.", this.sunnyConfigurationService.getSetting("debug_mode"));
		    // Check if delay passed and notification is inactive
		    if (emailNotification.getLastSent().plusMinutes(emailNotification.getNotificationDelay()).isBefore(LocalDateTime.now()) && !emailNotification.isNotificationActive()) {

			// Send notification
			if (sendNotification(emailNotification, false)) {
			    // Marking it active stops repeat emails on later passes while the conditions keep
			    // holding.
			    emailNotification.setNotificationActive(true);
			    emailNotification.setLastSent(LocalDateTime.now());
			    notificationRepository.save(emailNotification);
			    eventEntryManagerService.raiseEvent("Notification " + emailNotification.getNotificationName() + " sent successfully.", EventEntry.EventType.SUCCESS);
			} else {
			    NicePrinter.nicePrint(SUNNYHOME_NOTIFICATION + " Notification " + emailNotification.getNotificationName() + " failed to send.", this.sunnyConfigurationService.getSetting("debug_mode"));
			    eventEntryManagerService.raiseEvent("Notification " + emailNotification.getNotificationName() + " failed while sending.", EventEntry.EventType.ERROR);
			}
		    }
		}

		// Check send when it ends
		if (emailNotification.isSendWhenEnds() && emailNotification.isNotificationActive() && !conditionsValid(emailNotification)) {
		    // Send notification
		    if (sendNotification(emailNotification, true)) {
			NicePrinter.nicePrint(SUNNYHOME_NOTIFICATION + " Notification " + emailNotification.getNotificationName() + " is active and set to send when ends.", this.sunnyConfigurationService.getSetting("debug_mode"));
			emailNotification.setNotificationActive(false);
			notificationRepository.save(emailNotification);
			eventEntryManagerService.raiseEvent("Notification END " + emailNotification.getNotificationName() + " sent successfully.", EventEntry.EventType.SUCCESS);
		    } else {
			NicePrinter.nicePrint(SUNNYHOME_NOTIFICATION + " Notification " + emailNotification.getNotificationName() + " is active and set to send when ends, but failed to send.", this.sunnyConfigurationService.getSetting("debug_mode"));
			eventEntryManagerService.raiseEvent("Notification END " + emailNotification.getNotificationName() + " failed while sending.", EventEntry.EventType.ERROR);
		    }
		}

		// If notification ends and is not set to send when ends, reset it
		if (!emailNotification.isSendWhenEnds() && emailNotification.isNotificationActive() && !conditionsValid(emailNotification)) {
		    NicePrinter.nicePrint(SUNNYHOME_NOTIFICATION + " Notification " + emailNotification.getNotificationName() + " is active, but not set to send when ends.", this.sunnyConfigurationService.getSetting("debug_mode"));
		    emailNotification.setNotificationActive(false);
		    notificationRepository.save(emailNotification);
		}
	    }
	}
    }

    /**
     * Conditions are OR-ed: the first active condition that evaluates true makes the result true.
     * Inactive conditions are ignored, and an empty list yields false.
     */
    public boolean conditionsValid(final EmailNotification emailNotification) {
	for (final DeviceSetting notificationCondition : emailNotification.getNotificationConditions()) {
	    if (notificationCondition.isActive() && deviceSettingManagerService.evaluateDeviceSetting(notificationCondition)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Returns false only when an exception is thrown, for example when a setting is null and trim
     * fails. Any call that completes counts as success, whatever response it gets.
     */
    public boolean sendNotification(final EmailNotification emailNotification, final boolean notificationEnd) {

	// Retrieve sunnyhome.click API settings from sunnyConfiguration
	try {
	    String sunnyHomeOnlineUser = sunnyConfigurationService.getSetting("sunnyhome_click_user");
		sunnyHomeOnlineUser = sunnyHomeOnlineUser.trim();

	    String token = sunnyConfigurationService.getSetting("sunnyhome_click_token");
		token = token.trim();

	    String notification_email = sunnyConfigurationService.getSetting("sunnyhome_click_email");
		notification_email = notification_email.trim();

	    final Gson gson = new Gson();

	    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	    String formattedDateTime = LocalDateTime.now().format(formatter);

	    String endString = " - START: " + formattedDateTime;
	    if (notificationEnd) {
		endString =  " - END: " + formattedDateTime;
	    }
	    if (!emailNotification.isSendWhenEnds()) {
		endString =  " - "  + formattedDateTime;
	    }

		EmailNotificationDTO emailNotificationDTO = getEmailNotificationDTO(emailNotification, endString, notification_email);

	    final String json = gson.toJson(emailNotificationDTO);
	    NicePrinter.nicePrint(SUNNYHOME_NOTIFICATION + " Sending notification email for " + emailNotification.getNotificationName() + " to sunnyhome.click API. JSON: " + json, this.sunnyConfigurationService.getSetting("debug_mode"));

	    // Make API request to sunnyhome.click

	    final String url = sunnyHomeOnlineUrl + "/emails/" + sunnyHomeOnlineUser + "/send_email";
	    // The token is passed separately from the URL, which has the form
	    // <base>/emails/<user>/send_email.
	    final String response = sunnyHomeClickAPIManager.CallSunnyHomeClickAPI(token, url, json);

	    // A null response is only not logged; the method still returns true below.
	    if (response != null) {
		eventEntryManagerService.raiseEvent("Notification email for " + emailNotification.getNotificationName() + " sent, response: " + response, EventEntry.EventType.INFO);
		NicePrinter.nicePrint(SUNNYHOME_NOTIFICATION + " Response from sunnyhome.click API: " + response, this.sunnyConfigurationService.getSetting("debug_mode"));
	    }

	    return true;
	} catch (final Exception e) {
	    NicePrinter.nicePrint(SUNNYHOME_NOTIFICATION + " Error while sending notification email for " + emailNotification.getNotificationName() + ": " + e.getMessage(), this.sunnyConfigurationService.getSetting("debug_mode"));
	    eventEntryManagerService.raiseEvent("Error while sending notification email via sunnyhome.click: " + e.getMessage(), EventEntry.EventType.ERROR);
	    return false;
	}

    }

    public void saveEmailNotification(final EmailNotification emailNotification) {
	notificationRepository.save(emailNotification);
    }

    public void deleteEmailNotificationById(final Long id) {
	notificationRepository.deleteById(id);
    }

    public Iterable<EmailNotification> loadAll() {
		return notificationRepository.findAll();
    }

    public EmailNotification loadById(Long id) {
		// An unknown id yields a new empty EmailNotification rather than null.
		return notificationRepository.findById(id).orElseGet(EmailNotification::new);
    }

	/**
	 * Only the body gets placeholder substitution; the subject only gets the timestamp suffix
	 * appended.
	 */
	private EmailNotificationDTO getEmailNotificationDTO(EmailNotification emailNotification, String endString, String notificationEmail) {
		EmailNotificationDTO emailNotificationDTO = new EmailNotificationDTO();

		InfoDataManagerService infoDataManagerService = getInfoDataManagerService();

		emailNotificationDTO.setBody(emailNotification.getEmailBody());

		// Replace placeholders {{key}} in email text with actual values
		for (InfoData infoData : infoDataManagerService.findAll()) {
			// Each InfoData entry replaces every occurrence of its own {{key}}. For example, key
			// temp with value 21 turns "{{temp}} C" into "21 C". Placeholders with no matching key
			// stay in the text as they are.
			emailNotificationDTO.setBody(emailNotificationDTO.getBody().replace("{{" + infoData.getDataKey() + "}}", infoData.getDataValue()));
		}
		emailNotificationDTO.setSubject(emailNotification.getEmailSubject() + endString);
		emailNotificationDTO.setEmail(notificationEmail);
		return emailNotificationDTO;
	}
}
