/*
 * Every five seconds the service loads all diverters in descending priority, wraps each one whose
 * device yields a dimmer controller, and appends its current export reading to a rolling window of
 * the last four readings, kept per diverter id and export key. On every fourth run it sets levels
 * in three passes. Diverters that are inactive or not permitted by their settings go to 0%, and
 * those whose hard settings trigger go to 100%. The rest step up or down by their level step,
 * comparing the window average with their export and import thresholds. Stepping up continues down
 * the priority list only while every earlier stepped diverter targets 100%. The cycle counter and
 * export history persist across runs, and failures are logged, mostly raised as events, and kept
 * to the diverter at hand.
 */
package cz.ralvebex.sunny.services.automation;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.DeviceSetting;
import cz.ralvebex.sunny.domain.Diverter;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.repositories.DiverterRepository;
import cz.ralvebex.sunny.services.DeviceControllers.DeviceController;
import cz.ralvebex.sunny.services.DeviceControllers.DeviceControllerFactory;
import cz.ralvebex.sunny.services.DeviceControllers.DimmerController;
import cz.ralvebex.sunny.services.DeviceControllers.ShellyRestService;
import cz.ralvebex.sunny.services.DeviceSettingManagerService;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Service for automating diverter control based on solar power export/import
 * thresholds.
 * Runs every 5 seconds to check diverters and adjust their power levels
 * accordingly.
 */
@Service
public class DiverterAutomationService {
    private static final Logger log = LoggerFactory.getLogger(DiverterAutomationService.class);

    private final DiverterRepository diverterRepository;
    private final InfoDataManagerService infoDataManagerService;
    private final EventEntryManagerService eventEntryManagerService;
    private final ShellyRestService shellyRestService;
    private final DeviceSettingManagerService deviceSettingManagerService;

    /**
     * Advanced at the start of every run and wrapped modulo CYCLES_PER_CHANGE, so it goes 1, 2, 3,
     * 0, 1 and so on; levels change only on runs where it is 0, which is the fourth run after
     * startup and every fourth run after that.
     */
    private int cycleCounter = 0;
    private static final int CYCLES_PER_CHANGE = 4; // 4 cycles of 5 seconds = 20 seconds
    /**
     * Keyed by the diverter id and its export info-data key, so diverters that share a key each
     * keep their own window and it always covers the last 4 runs.
     */
    private final Map<String, Deque<Float>> exportHistory = new ConcurrentHashMap<>();

    /**
     * Checks if the diverter should proceed based on its device settings.
     * 
     * @param diverter The diverter to check
     * @return true if proceeding is required
     */
    public boolean shouldProceedDiverter(Diverter diverter) {
        // An empty settings list means the diverter is always permitted; otherwise at least one
        // setting must be active and evaluate to true, and inactive settings are ignored, so a
        // list holding only inactive settings blocks the diverter.
        if (diverter.getDeviceSettings().isEmpty()) {
            return true;
        }
        for (DeviceSetting deviceSettings : diverter.getDeviceSettings()) {
            if (deviceSettings.isActive() && deviceSettingManagerService.evaluateDeviceSetting(deviceSettings)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the diverter should proceed based on its hard device settings.
     * These settings enforce 100% output when triggered.
     * 
     * @param diverter The diverter to check
     * @return true if hard settings are triggered
     */
    public boolean shouldProceedDiverterHard(Diverter diverter) {
        boolean readyToProceed = false;

        // Null or empty means no hard override; unlike the soft check, a missing list never counts
        // as triggered.
        if (diverter.getDeviceSettingsHard() == null || diverter.getDeviceSettingsHard().isEmpty()) {
            // no hard settings: not forced to 100%
        } else {
            for (DeviceSetting deviceSettings : diverter.getDeviceSettingsHard()) {
                // Stops at the first active setting that evaluates true, so later settings are not
                // evaluated.
                if (deviceSettings.isActive() && deviceSettingManagerService.evaluateDeviceSetting(deviceSettings)) {
                    readyToProceed = true;
                    break;
                }
            }
        }

        return readyToProceed;
    }

    public DiverterAutomationService(final DiverterRepository diverterRepository,
            final InfoDataManagerService infoDataManagerService,
            final EventEntryManagerService eventEntryManagerService,
            final ShellyRestService shellyRestService,
            final DeviceSettingManagerService deviceSettingManagerService) {
        this.diverterRepository = diverterRepository;
        this.infoDataManagerService = infoDataManagerService;
        this.eventEntryManagerService = eventEntryManagerService;
        this.shellyRestService = shellyRestService;
        this.deviceSettingManagerService = deviceSettingManagerService;
    }

    /**
     * Helper class to keep track of diverter and its controller together.
     */
    private static class DiverterControl {
        final Diverter diverter;
        final DimmerController dimmer;
        /**
         * Written only in step two of each run; since DiverterControl objects are rebuilt every
         * run, a diverter skipped there (null key or failed update) keeps the default 0.0 and is
         * stepped as if nothing were exported.
         */
        private float averageExport;

        public DiverterControl(Diverter diverter, DimmerController dimmer) {
            this.diverter = diverter;
            this.dimmer = dimmer;
        }

        public void setAverageExport(final float averageExport) {
            this.averageExport = averageExport;
        }

        public float getAverageExport() {
            return averageExport;
        }
    }

    /**
     * Scheduled method that controls diverters based on solar power export levels
     * and device settings.
     * Processes inactive diverters, hard device settings overrides, and adjusts
     * power levels
     * according to configurable thresholds and priorities.
     */
    @Scheduled(fixedRate = 5000)
    public void controlDiverters() {
        try {
            // Advanced before the empty check, so runs with no diverters still count towards the
            // four-run cadence.
            cycleCounter = (cycleCounter + 1) % CYCLES_PER_CHANGE;

            // The descending priority order is what lets allHigherMaxed in the stepping loop hold
            // back lower-priority diverters.
            List<Diverter> diverters = diverterRepository.findAllByOrderByPriorityDesc();
            if (diverters.isEmpty())
                return;

            // 1. Instantiate controllers for all diverters and log errors if any
            List<DiverterControl> controllable = new ArrayList<>();
            for (Diverter diverter : diverters) {
                try {
                    Device device = diverter.getDiverterDevice();

                    DeviceController controller = DeviceControllerFactory.createDeviceController(
                            device,
                            eventEntryManagerService,
                            shellyRestService);
                    // Controllers that are not dimmers are left out silently, with no log or
                    // event, and take part in none of the later steps.
                    if (controller instanceof DimmerController dimmer) {
                        controllable.add(new DiverterControl(diverter, dimmer));
                    }
                } catch (Exception e) {
                    log.error("Failed to initialize controller for diverter '{}': {}", diverter.getDiverterName(),
                            e.getMessage(), e);
                    eventEntryManagerService.raiseEvent(
                            "Failed to initialize controller for diverter '" + diverter.getDiverterName() + "': "
                                    + e.getMessage(),
                            EventEntry.EventType.ERROR, 60);
                }
            }

            // 2. Update export history for each diverter and log if null
            for (DiverterControl dc : controllable) {
                try {
                    String key = dc.diverter.getExportInfoDataKey();
                    // A skipped diverter gets no history entry this run and keeps an average
                    // export of 0.
                    if (key == null) {
                        log.warn("Diverter '{}' has null exportInfoDataKey, skipping.", dc.diverter.getDiverterName());
                        continue;
                    }
                    InfoData info = infoDataManagerService.findByDataKey(key);
                    // A missing or invalid reading is recorded as 0, so it enters the window and
                    // pulls the average down rather than being left out.
                    float exportValue = (info != null && info.isValid()) ? info.floatValue() : 0.0f;
                    // Including the id keeps separate windows for diverters that share an export
                    // key.
                    Deque<Float> history = exportHistory.computeIfAbsent(dc.diverter.getId() + "_" + key, k -> new LinkedList<>());
                    // Keeps at most four readings: with [100, 200, 300, 400] and a new reading of
                    // 0, the oldest is dropped, giving [200, 300, 400, 0] and an average of 225.
                    if (history.size() >= CYCLES_PER_CHANGE) {
                        history.removeFirst();
                    }
                    history.addLast(exportValue);
                    // Averages whatever the window holds, so a new diverter's first average equals
                    // its single reading until four readings have accumulated.
                    float avgExport = (float) history.stream().mapToDouble(Float::doubleValue).average()
                            .orElse(0.0);
                    dc.setAverageExport(avgExport);
                    log.info("Diverter '{}' avg export: {}", dc.diverter.getDiverterName(), avgExport);
                } catch (Exception e) {
                    log.error("Failed to update export history for diverter '{}': {}",
                            dc.diverter.getDiverterName(), e.getMessage(), e);
                    eventEntryManagerService.raiseEvent(
                            "Failed to update export history for diverter '" + dc.diverter.getDiverterName() + "': "
                                    + e.getMessage(),
                            EventEntry.EventType.ERROR, 30);
                }
            }

            // 3. Only control (increase/decrease) if cycleCounter == 0
            if (cycleCounter == 0) {
                // INACTIVE DIVERTERS: Set to 0% if not manually controlled by settings
                for (DiverterControl dc : controllable) {
                    try {
                        Diverter diverter = dc.diverter;
                        DimmerController dimmer = dc.dimmer;
                        // Read up front so that a device already at 0% gets no write and no event.
                        float currentLevel = dimmer.getLevel();

                        // check for settings
                        if (!diverter.isActive()
                                || (!shouldProceedDiverter(diverter) && !shouldProceedDiverterHard(diverter))) {
                            // Reached when the diverter is inactive, or when neither its soft nor
                            // its hard settings permit it; an active diverter with no soft
                            // settings is always permitted, so only isActive can switch it off
                            // here.
                            if (currentLevel > 0) {
                                dimmer.setLevel(0);
                                log.info("Diverter '{}' decreasing from level {} to 0%", diverter.getDiverterName(),
                                        currentLevel);
                                eventEntryManagerService.raiseEvent(
                                        "Diverter '" + diverter.getDiverterName() + "' set to 0%",
                                        EventEntry.EventType.INFO, 30);
                            }
                        }
                    } catch (Exception e) {
                        // Only logged here; unlike the other passes, no event is raised.
                        log.error("Failed to handle inactive diverter '{}': {}", dc.diverter.getDiverterName(),
                                e.getMessage(), e);
                    }
                }

                // 4. Only go ahead with importThreshold:exportThreshold-stepping loop if
                // cycleCounter == 0, but filter out inactive diverters beforehand

                List<DiverterControl> activeDiverters = controllable.stream()
                        .filter(diverterControl -> diverterControl.diverter.isActive())
                        .toList();

                // HARD ENFORCING: set to 100% when hard settings are triggered
                for (DiverterControl dc : activeDiverters) {
                    try {
                        Diverter diverter = dc.diverter;
                        DimmerController dimmer = dc.dimmer;

                        // Hard settings are evaluated afresh here and again in the filter below
                        // rather than reused from the inactive pass; a trigger forces 100%
                        // regardless of export.
                        if (shouldProceedDiverterHard(diverter)) {
                            float currentLevel = dimmer.getLevel();
                            if (currentLevel < 100) {
                                boolean setOk = dimmer.setLevel(100);
                                // The event is raised only when the dimmer confirms the write; a
                                // false result leaves no log line or event.
                                if (setOk) {
                                    log.info(
                                            "Diverter '{}' set to 100% due to hard device settings (from {}%)",
                                            diverter.getDiverterName(), currentLevel);
                                    eventEntryManagerService.raiseEvent(
                                            "Diverter '" + diverter.getDiverterName() + "' set to 100% (hard override)",
                                            EventEntry.EventType.INFO, 30);
                                }
                            }
                        }
                    } catch (Exception e) {
                        log.error("Failed to handle hard device settings for diverter '{}': {}",
                                dc.diverter.getDiverterName(), e.getMessage(), e);
                        eventEntryManagerService.raiseEvent(
                                "Failed to handle hard device settings for diverter '"
                                        + dc.diverter.getDiverterName() + "': " + e.getMessage(),
                                EventEntry.EventType.ERROR, 30);
                    }
                }

                // exclude diverters that are manually controlled otherwise
                List<DiverterControl> normalDiverters = activeDiverters.stream()
                        .filter(diverterControl ->
                                !shouldProceedDiverterHard(diverterControl.diverter)
                                        && (shouldProceedDiverter(diverterControl.diverter)))
                        .toList();

                // Becomes false once any stepped diverter's target level is below 100, and
                // hard-forced or unpermitted diverters are not in this list, so they never affect
                // it. Because diverters come in descending priority, a lower-priority one can step
                // up only when every stepped diverter before it targets 100%. Example: with A at
                // 60%, B at 0% and high export, A steps up, the flag turns false, and B is left
                // alone unless its average falls below its import threshold.
                boolean allHigherMaxed = true;
                for (DiverterControl dc : normalDiverters) {
                    try {
                        Diverter diverter = dc.diverter;
                        DimmerController dimmer = dc.dimmer;

                        float avgExport = dc.getAverageExport();
                        float currentLevel = dimmer.getLevel();
                        float newLevel = currentLevel;
                        boolean changed = false;
                        // Both threshold comparisons below are strict, so an average exactly equal
                        // to the export threshold does not count as surplus.
                        int exportThreshold = diverter.getExportThreshold();
                        int importThreshold = diverter.getImportThreshold();

                        // INCREASE LEVEL CONDITION
                        if (allHigherMaxed && avgExport > exportThreshold) {
                            if (currentLevel < 100) {
                                // Clamped at 100: at 95% with a step of 10 the target is min(100,
                                // 105) = 100.
                                newLevel = Math.min(100, currentLevel + diverter.getLevelStep());
                                log.info(
                                        "Diverter '{}' increasing to level {} from {}, avgExport={}, exportThreshold={}",
                                        diverter.getDiverterName(), newLevel, currentLevel, avgExport,
                                        exportThreshold);
                                changed = true;
                            }
                            // DECREASE LEVEL CONDITION
                        } else if (avgExport < importThreshold) {
                            if (currentLevel > 0) {
                                // Clamped at 0: at 5% with a step of 10 the target is max(0, -5) =
                                // 0.
                                newLevel = Math.max(0, currentLevel - diverter.getLevelStep());
                                log.info(
                                        "Diverter '{}' decreasing from level {} to {}, avgExport={}, importThreshold={}",
                                        diverter.getDiverterName(), currentLevel, newLevel, avgExport,
                                        importThreshold);
                                changed = true;
                            }
                        } else {
                            log.info(
                                    "Diverter '{}' not changing (avgExport={} within thresholds {}...{})",
                                    diverter.getDiverterName(), avgExport, importThreshold, exportThreshold);
                        }

                        // Set new level if changed
                        if (changed && Math.abs(newLevel - currentLevel) > 0.01) {
                            // Reached only when a step was chosen and it moves the level by more
                            // than 0.01, so a level step of 0 never writes to the device.
                            try {
                                boolean setOk = dimmer.setLevel(newLevel);
                                if (setOk) {
                                    // Increases are reported as INFO and decreases as WARNING.
                                    eventEntryManagerService.raiseEvent(
                                            "Diverter '" + diverter.getDiverterName() + "' set to " + (int) newLevel
                                                    + "%",
                                            newLevel > currentLevel ? EventEntry.EventType.INFO
                                                    : EventEntry.EventType.WARNING, 30);
                                    log.info("Diverter '{}' set to {}%", diverter.getDiverterName(), newLevel);
                                }
                            } catch (Exception e) {
                                log.error("Failed to set level for diverter '{}': {}", diverter.getDiverterName(),
                                        e.getMessage(), e);
                                eventEntryManagerService.raiseEvent(
                                        "Failed to set level for diverter '" + diverter.getDiverterName() + "': "
                                                + e.getMessage(),
                                        EventEntry.EventType.ERROR, 30);
                            }
                        }

                        // Uses the target level rather than a fresh reading, so the flag follows
                        // the intended level whether or not the write succeeded; a diverter that
                        // is already at 100% and stays there keeps the flag true.
                        if (newLevel < 100) {
                            allHigherMaxed = false;
                        }
                    } catch (Exception e) {
                        // If the exception comes before the flag update, this diverter leaves
                        // allHigherMaxed unchanged for the diverters after it.
                        log.error("Exception in diverter control loop for '{}': {}", dc.diverter.getDiverterName(),
                                e.getMessage(), e);
                        eventEntryManagerService.raiseEvent(
                                "Exception in diverter control loop for '" + dc.diverter.getDiverterName() + "': "
                                        + e.getMessage(),
                                EventEntry.EventType.ERROR, 60);
                    }
                }
            }

        } catch (Exception e) {
            // Catches anything outside the per-diverter handlers, such as a failing repository
            // query, so the run ends with a log and an error event instead of an exception leaving
            // the scheduled method.
            log.error("Diverter control scheduler failed: {}", e.getMessage(), e);
            eventEntryManagerService.raiseEvent(
                    "Diverter control scheduler failed: " + e.getMessage(),
                    EventEntry.EventType.ERROR, 90);
        }
    }
}
