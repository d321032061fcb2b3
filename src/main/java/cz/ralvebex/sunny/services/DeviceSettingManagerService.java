/*
 * Stores, deletes and evaluates automation conditions held as DeviceSetting entities, and records
 * what it does through the event service. Deletion first empties a condition's trigger collection
 * and saves it, then removes the row. Evaluation runs a fixed series of gates: the active flag,
 * then away mode, then a time window that may be shifted by today's dawn and dusk values read from
 * InfoData, then every trigger. The first gate that fails returns false. Any exception raised
 * during evaluation also yields false and raises an error event.
 */
package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.domain.DeviceSetting;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.domain.Trigger;
import cz.ralvebex.sunny.repositories.DeviceSettingRepository;

import java.time.LocalTime;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DeviceSettingManagerService implements DeviceSettingManager {

    private static final Logger log = LoggerFactory.getLogger(DeviceSettingManagerService.class);

    /**
     * Injected collaborators: the event service records history, the configuration service
     * supplies the away_mode and debug_mode strings, and the InfoData service supplies dawn and
     * dusk times.
     */
    private final EventEntryManagerService eventEntryManagerService;
    private final SunnyConfigurationService sunnyConfigurationService;
    private final InfoDataManagerService infoDataManagerService;
    private final DeviceSettingRepository deviceSettingRepository;

    @Autowired
    public DeviceSettingManagerService(DeviceSettingRepository deviceSettingRepository, EventEntryManagerService eventEntryManagerService, SunnyConfigurationService sunnyConfigurationService, InfoDataManagerService infoDataManagerService) {
        this.deviceSettingRepository = deviceSettingRepository;
        this.eventEntryManagerService = eventEntryManagerService;
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.infoDataManagerService = infoDataManagerService;
    }

    /**
     * Changes the passed entity in place by clearing its triggers, then saves it so the trigger
     * links are gone before either delete method removes the row.
     */
    @Transactional
    protected void detachTriggers(DeviceSetting deviceSetting) {
        // Save the current settings to remove trigger relations
        deviceSetting.getTriggers().clear();
        deviceSettingRepository.save(deviceSetting);
    }

    @Override
    @Transactional
    public void saveDeviceSetting(DeviceSetting deviceSetting) {
        // A null id marks a condition that has never been saved, so only creation raises a success
        // event; updates are saved silently.
        if (deviceSetting.getId() == null)
            eventEntryManagerService.raiseEvent("AUTOMATION CONDITION: Adding new Automation Condition " +
                    "with name: " + deviceSetting.getDeviceSettingName(), EventEntry.EventType.SUCCESS);

        deviceSettingRepository.save(deviceSetting);
    }

    @Override
    @Transactional
    public void deleteDeviceSetting(DeviceSetting deviceSetting) {
        // Save the current settings to remove trigger relations
        detachTriggers(deviceSetting);

        // The debug_mode setting string is passed through, and NicePrinter decides from it whether
        // to print.
        NicePrinter.nicePrint("Automation Condition: Deleting Automation Condition " +
                "with name: " + deviceSetting.getDeviceSettingName(), sunnyConfigurationService.getSetting("debug_mode"));
        deviceSettingRepository.delete(deviceSetting);

        // The name is read from the in-memory entity, which is still available after the row is
        // deleted.
        eventEntryManagerService.raiseEvent("Automation Condition: Automation Condition deleted. Name: " +
                deviceSetting.getDeviceSettingName(), EventEntry.EventType.WARNING);
    }

    @Override
    public ArrayList<DeviceSetting> loadAll() {
        // The cast only works if the repository's findAll returns an ArrayList.
        return (ArrayList<DeviceSetting>) deviceSettingRepository.findAll();

    }

    @Override
    public boolean evaluateDeviceSetting(DeviceSetting deviceSetting) {
        // Everything below runs inside the try, so a failed time parse or trigger check returns
        // false instead of propagating.
        try {
            NicePrinter.nicePrint("AUTOMATION: Evaluating Automation Condition " + deviceSetting.getDeviceSettingName(), sunnyConfigurationService.getSetting("debug_mode"));
            // Get current time
            LocalTime currentTime = LocalTime.now();
            // BASE SETUP
            // Check if the device setting is active
            if (!deviceSetting.isActive()) {
                // Inactive conditions stop here with no output at all.
                return false;
            }
            // Check if away mode is required
            if (Boolean.parseBoolean(sunnyConfigurationService.getSetting("away_mode")) && !deviceSetting.activeInAwayMode) {
                // Reached only when away_mode parses as true (case-insensitive) and the condition
                // is not allowed in away mode; parseBoolean treats null or any other text as
                // false.
                NicePrinter.nicePrint("AUTOMATION: Automation Condition evaluated to false because of away mode.", sunnyConfigurationService.getSetting("debug_mode"));
                return false;
            }

            // TIME WINDOW

            // Evaluate time window

            // Step 1: Get sunrise and sundown times and calculate true starting time
            InfoData infoDataDawn = infoDataManagerService.findByDataKey("today_dawn_time");
            // Either lookup can return null when the key is in neither the cache nor the database;
            // the fixed window then stays in effect for that side.
            InfoData infoDataDusk = infoDataManagerService.findByDataKey("today_dusk_time");

            // Set default values
            LocalTime startingTime = deviceSetting.getTimeWindowFrom();
            // The configured fixed window is the default, replaced below only by a nonzero sun
            // offset.
            LocalTime endingTime = deviceSetting.getTimeWindowTo();
            // Calculate real time window based on sunrise and sundown times
            if (infoDataDawn != null) {
                // LocalTime.parse needs ISO text such as 06:12 or 06:12:30; other text throws and
                // is handled by the catch.
                LocalTime dawnTime = LocalTime.parse(infoDataDawn.getDataValue());
                // Set starting time based on sunrise time + time window from
                if (deviceSetting.getTimeSunrise() != 0) {
                    // The offset is in minutes and may be negative: dawn 06:12 with -30 gives
                    // 05:42. LocalTime wraps at midnight, so dawn 00:10 with -30 gives 23:40.
                    startingTime = dawnTime.plusMinutes(deviceSetting.getTimeSunrise());
                }
            }
            if (infoDataDusk != null) {
                LocalTime duskTime = LocalTime.parse(infoDataDusk.getDataValue());
                // Set ending time based on sundown time + time window to
                if (deviceSetting.getTimeSundown() != 0) {
                    // For example, dusk 20:45 with an offset of 15 gives an end of 21:00.
                    endingTime = duskTime.plusMinutes(deviceSetting.getTimeSundown());
                }
            }

            // Logs only when both the logger's debug level and the debug_mode setting are on.
            if (log.isDebugEnabled() && Boolean.parseBoolean(sunnyConfigurationService.getSetting("debug_mode")))
                log.debug("Starting Time: {} Ending Time: {} Current Time: {} Dawn Time: {} Dusk Time: {}",
                    startingTime,
                    endingTime,
                    currentTime,
                    infoDataDawn != null ? infoDataDawn.getDataValue() : "n/a",
                    infoDataDusk != null ? infoDataDusk.getDataValue() : "n/a");

            // Step 2: Check if the current time is within bounds of the time window
            if (currentTime.isBefore(startingTime) || currentTime.isAfter(endingTime.plusSeconds(59))) {
                // Adding 59 seconds keeps the whole end minute inside the window: with an end of
                // 21:00, the time 21:00:59 passes and 21:01:00 fails. The start is inclusive.
                NicePrinter.nicePrint("AUTOMATION: Automation Condition " + deviceSetting.getDeviceSettingName() + " evaluated to false because of time conditions.", sunnyConfigurationService.getSetting("debug_mode"));
                return false;
            }


            // TRIGGERS
            // Evaluate each trigger
            for (Trigger trigger : deviceSetting.getTriggers()) {
                // Debug clause for logging
                log.info("Evaluating trigger: {} with id {} and key {} and value {} and operation {} and state {} and compare key {}",
                        trigger.getTriggerName(),
                        trigger.getId(),
                        trigger.getInfoDataKey(),
                        trigger.getInfoDataValue(),
                        trigger.getTriggerOperation(),
                        trigger.isTriggerState(),
                        trigger.getInfoDataKeyCompare());

                // Triggers are combined with AND, and the first trigger that is off returns false.
                // A condition with no triggers passes once the time check has passed. Each trigger
                // is given a fresh System.currentTimeMillis reading.
                if (!trigger.shouldBeOn(System.currentTimeMillis())) {
                    log.info("Trigger {} with id {} is off. Not turning on the device.", trigger.getTriggerName(), trigger.getId());
                    return false;
                }
                log.info("Trigger {} with id {} is on.", trigger.getTriggerName(), trigger.getId());
            }

            log.info("Automation Condition: {} evaluated to true.", deviceSetting.getDeviceSettingName());
            NicePrinter.nicePrint("Automation Condition: " + deviceSetting.getDeviceSettingName() + " evaluated to true.", sunnyConfigurationService.getSetting("debug_mode"));
            return true;
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            log.error("ERROR: Evaluation of Automation Condition {} has failed with message: {}", deviceSetting.getDeviceSettingName(), e.getMessage());
            // The extra argument 60 fills the interface's debounceMinutes parameter for error
            // events.
            eventEntryManagerService.raiseEvent("Evaluation of Automation Condition " + deviceSetting.getDeviceSettingName() + " has failed with message: " + e.getMessage(), EventEntry.EventType.ERROR, 60);
            return false;
        }
    }

    @Override
    @Transactional
    public void deleteDeviceSettingById(long id) throws DataIntegrityViolationException {
        // A missing id is reported and logged, and the method returns normally without throwing.
        DeviceSetting deviceSetting = deviceSettingRepository.findById(id).orElse(null);
        if (deviceSetting == null) {
            eventEntryManagerService.raiseEvent("Automation Condition: Automation Condition with ID: " + id + " not found. Could not delete.", EventEntry.EventType.ERROR);
            log.error("Automation Condition with ID: {} not found. Could not delete.", id);
            return;
        }

        try {
            // Clear relations first to avoid constraint violations
            detachTriggers(deviceSetting);
            deviceSettingRepository.deleteById(id);

            String successMessage = "Automation Condition deleted. ID: " + id;
            // A successful delete is recorded as a WARNING, the same as in deleteDeviceSetting.
            eventEntryManagerService.raiseEvent(successMessage, EventEntry.EventType.WARNING);
            log.warn(successMessage);
        } catch (DataIntegrityViolationException e) {
            String failMessage = "Failed to delete Automation Condition. ID: " + id + ". Error: " + e.getMessage();
            eventEntryManagerService.raiseEvent(failMessage, EventEntry.EventType.ERROR);
            log.error(failMessage, e);
            // Rethrowing this runtime exception lets the caller see the failure and makes Spring
            // roll back the transaction, which also undoes the trigger detachment.
            throw e;
        }
    }
}
