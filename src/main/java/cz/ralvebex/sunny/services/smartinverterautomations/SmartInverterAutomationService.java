/*
 * Every six seconds this service turns the stored automations into charge, discharge and
 * export-limit commands for each inverter. First, processAutomation folds the result of each
 * automation into tempInverterStates, the state wanted for this run. Then processAutomations
 * compares that map with actualInverterStates, the last state that an inverter write confirmed,
 * and writes only where the two differ. The actual state changes only when a write succeeds, so a
 * failed write is tried again on the next run. The temp map must be rebuilt before any automation
 * runs, and all writes wait until every automation has been merged.
 */
package cz.ralvebex.sunny.services.smartinverterautomations;

import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.domain.SmartInverterAutomation;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.repositories.SmartInverterAutomationRepository;
import cz.ralvebex.sunny.services.DeviceSettingManagerService;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.InverterManagerService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class SmartInverterAutomationService {

    private static final Logger log = LoggerFactory.getLogger(SmartInverterAutomationService.class);

    private final SmartInverterAutomationRepository automationRepository;
    private final InverterWriteServiceFactory writeServiceFactory;
    private final InfoDataManagerService infoDataManagerService;
    private final DeviceSettingManagerService deviceSettingManagerService;
    private final EventEntryManagerService eventEntryManagerService;
    private final ChargeAutomationManager chargeAutomationManager;
    private final LimitExportAutomationManger limitExportAutomationManger;
    /**
     * Rebuilt at the start of each run. It holds the merged state that all matching automations
     * want for each inverter in this run.
     */
    private Map<Long, InverterState> tempInverterStates = new HashMap<>();
    /**
     * Holds, for each inverter, the last state that a write confirmed. It lasts between runs and
     * changes only after a successful write, a NOT_MATCHING_REAL_STATE result or
     * resetInverterState.
     */
    private Map<Long, InverterState> actualInverterStates = new HashMap<>();
    private final InverterManagerService inverterManagerService;

    @Autowired
    public SmartInverterAutomationService(SmartInverterAutomationRepository automationRepository,
                                          InverterWriteServiceFactory writeServiceFactory,
                                          InfoDataManagerService infoDataManagerService,
                                          DeviceSettingManagerService deviceSettingManagerService,
                                          EventEntryManagerService eventEntryManagerService,
                                          ChargeAutomationManager chargeAutomationManager,
                                          LimitExportAutomationManger limitExportAutomationManger,
                                          InverterManagerService inverterManagerService) {
        this.automationRepository = automationRepository;
        this.writeServiceFactory = writeServiceFactory;
        this.infoDataManagerService = infoDataManagerService;
        this.deviceSettingManagerService = deviceSettingManagerService;
        this.eventEntryManagerService = eventEntryManagerService;
        this.chargeAutomationManager = chargeAutomationManager;
        this.limitExportAutomationManger = limitExportAutomationManger;
        this.inverterManagerService = inverterManagerService;
    }

    @Scheduled(fixedRate = 6000)
    public void processAutomations() {
        log.info("SMART INVERTER AUTOMATION: Starting automation processing");

        // Each inverter known from earlier runs is seeded with the default state. An inverter that
        // no automation claims this run is therefore driven back to defaults. Example: inverter 7
        // charged on the last run and nothing matches now, so temp holds NO_ACTION while actual
        // holds CHARGE, and the write phase calls stopBatteryCharging.
        tempInverterStates = new HashMap<>();
        for (Long inverterId : actualInverterStates.keySet()) {
            tempInverterStates.put(inverterId, new InverterState());
        }

        // Automations run in repository order, but the merge in processAutomation ranks states by
        // priority, so the order of the automations does not change the outcome.
        automationRepository.findAll().forEach(this::processAutomation);

        log.info("SMART INVERTER AUTOMATION: Applying changes to inverters");

        // This loop only logs. A missing temp entry is shown as the default state, which matches
        // what the write phase would aim for.
        for (Map.Entry<Long, InverterState> entry : actualInverterStates.entrySet()) {
            Long inverterId = entry.getKey();
            InverterState actualState = entry.getValue();
            InverterState tempState = tempInverterStates.get(inverterId);
            if (tempState == null) {
                tempState = new InverterState();
            }

            log.info("SMART INVERTER AUTOMATION: Inverter {} - Old state: battery: {}, export limit: {}", inverterId, actualState.getBatteryState(), actualState.getExportLimitState());
            log.info("SMART INVERTER AUTOMATION: Inverter {} - New state: battery: {}, export limit: {}", inverterId, tempState.getBatteryState(), tempState.getExportLimitState());
        }


        // Temp holds every inverter from actual, seeded above, plus any inverter that an
        // automation claimed for the first time. A newly seen inverter gets a default actual
        // entry, so a write happens only if its wanted state is not the default.
        for (Map.Entry<Long, InverterState> entry : tempInverterStates.entrySet()) {
            InverterState tempState = entry.getValue();
            InverterState actualState = actualInverterStates.get(entry.getKey());
            if (actualState == null) {
                actualState = new InverterState();
                actualInverterStates.put(entry.getKey(), actualState);
            }

            Long inverterId = entry.getKey();
            InverterWriteServiceInterface writeService = writeServiceFactory.getInverterWriteService(inverterId);

            // Equal states cause no write. On failure the actual state stays unchanged, so the
            // same command is issued again every six seconds until it succeeds.
            if (tempState.getBatteryState() != actualState.getBatteryState()) {
                switch (tempState.getBatteryState()) {
                    // NO_ACTION stops whichever operation the inverter was last confirmed to run.
                    // After a successful stop of discharging, actual becomes NO_ACTION, so the
                    // CHARGE check below no longer matches and no second stop is sent.
                    case NO_ACTION:
                        if (actualState.getBatteryState() == BatteryState.DISCHARGE) {
                            log.info("SMART INVERTER AUTOMATION: Stopping battery discharging for inverter {}", inverterId);
                            eventEntryManagerService.raiseEvent("SMART INVERTER AUTOMATION: Stopping battery discharging for inverter " + inverterId, EventEntry.EventType.INFO);
                            if (writeService.stopBatteryDischarging()) {
                                actualState.setBatteryState(BatteryState.NO_ACTION);
                            } else {
                                log.error("SMART INVERTER AUTOMATION: Failed to stop battery discharging for inverter {}", inverterId);
                                eventEntryManagerService.raiseEvent("SMART INVERTER AUTOMATION: Failed to stop battery discharging for inverter " + inverterId, EventEntry.EventType.ERROR, 10);
                            }
                        }
                        if (actualState.getBatteryState() == BatteryState.CHARGE) {
                            log.info("SMART INVERTER AUTOMATION: Stopping battery charging for inverter {}", inverterId);
                            eventEntryManagerService.raiseEvent("SMART INVERTER AUTOMATION: Stopping battery charging for inverter " + inverterId, EventEntry.EventType.INFO);
                            if (writeService.stopBatteryCharging()) {
                                actualState.setBatteryState(BatteryState.NO_ACTION);
                            } else {
                                log.error("SMART INVERTER AUTOMATION: Failed to stop battery charging for inverter {}", inverterId);
                                eventEntryManagerService.raiseEvent("SMART INVERTER AUTOMATION: Failed to stop battery charging for inverter " + inverterId, EventEntry.EventType.ERROR, 10);
                            }
                        }
                        break;
                    // Moving from DISCHARGE straight to CHARGE only calls startBatteryCharging. No
                    // stop of discharging is sent first.
                    case CHARGE:
                        log.info("SMART INVERTER AUTOMATION: Starting battery charging for inverter {}", inverterId);
                        eventEntryManagerService.raiseEvent("SMART INVERTER AUTOMATION: Starting battery charging for inverter " + inverterId, EventEntry.EventType.INFO);
                        log.info("Using write service: " + writeService);
                        if (writeService.startBatteryCharging()) {
                            actualState.setBatteryState(BatteryState.CHARGE);
                        } else {
                            log.error("SMART INVERTER AUTOMATION: Failed to start battery charging for inverter {}", inverterId);
                            eventEntryManagerService.raiseEvent("SMART INVERTER AUTOMATION: Failed to start battery charging for inverter " + inverterId, EventEntry.EventType.ERROR, 10);
                        }
                        break;
                    case DISCHARGE:
                        log.info("SMART INVERTER AUTOMATION: Starting battery discharging for inverter {}", inverterId);
                        eventEntryManagerService.raiseEvent("SMART INVERTER AUTOMATION: Starting battery discharging for inverter " + inverterId, EventEntry.EventType.INFO);
                        if (writeService.startBatteryDischarging()) {
                            actualState.setBatteryState(BatteryState.DISCHARGE);
                        } else {
                            log.error("SMART INVERTER AUTOMATION: Failed to start battery discharging for inverter {}", inverterId);
                            eventEntryManagerService.raiseEvent("SMART INVERTER AUTOMATION: Failed to start battery discharging for inverter " + inverterId, EventEntry.EventType.ERROR, 10);

                        }
                        break;
                }
            }

            // The inverter record is loaded only when the export-limit state must change. The
            // limit written comes from that record: the original value for NOT_LIMITED and the
            // custom value for LIMITED.
            if (tempState.getExportLimitState() != actualState.getExportLimitState()) {
                Inverter inverter = inverterManagerService.loadInverter(inverterId);
                switch (tempState.getExportLimitState()) {
                    case NOT_LIMITED:
                        log.info("SMART INVERTER AUTOMATION: Setting original export limit for inverter {}", inverterId);
                        eventEntryManagerService.raiseEvent("SMART INVERTER AUTOMATION: Setting original export limit for inverter " + inverterId, EventEntry.EventType.INFO);
                        if (writeService.setExportLimit(inverter.getExportLimitOriginal())) {
                            actualState.setExportLimitState(ExportLimitState.NOT_LIMITED);
                        } else {
                            log.error("SMART INVERTER AUTOMATION: Failed to set original export limit for inverter {}", inverterId);
                            eventEntryManagerService.raiseEvent("SMART INVERTER AUTOMATION: Failed to set original export limit for inverter " + inverterId, EventEntry.EventType.ERROR, 10);
                        }
                        break;
                    case LIMITED:
                        log.info("SMART INVERTER AUTOMATION: Setting export limit for inverter {}", inverterId);
                        eventEntryManagerService.raiseEvent("SMART INVERTER AUTOMATION: Setting export limit for inverter " + inverterId, EventEntry.EventType.INFO);
                        if (writeService.setExportLimit(inverter.getExportLimitCustom())) {
                            actualState.setExportLimitState(ExportLimitState.LIMITED);
                        } else {
                            log.error("SMART INVERTER AUTOMATION: Failed to set export limit for inverter {}", inverterId);
                            eventEntryManagerService.raiseEvent("SMART INVERTER AUTOMATION: Failed to set export limit for inverter " + inverterId, EventEntry.EventType.ERROR, 10);
                        }
                        break;
                    // Nothing is written here. The state is stored as actual, so the error event
                    // is raised once and not on every run until the wanted state changes.
                    case NOT_MATCHING_REAL_STATE:
                        log.error("SMART INVERTER AUTOMATION: Export limit state does not match real state for inverter {}", inverterId);
                        eventEntryManagerService.raiseEvent("SMART INVERTER AUTOMATION: Export limit state does not match real state for inverter " + inverterId, EventEntry.EventType.ERROR);
                        actualState.setExportLimitState(ExportLimitState.NOT_MATCHING_REAL_STATE);
                        break;
                }
            }

            actualInverterStates.put(inverterId, actualState);
        }
    }

    /**
     * The export-limit state is worked out once per automation and shared by all of its inverters.
     * The battery state is worked out for each inverter, because it depends on that inverter's
     * charge level and limits.
     */
    private void processAutomation(SmartInverterAutomation automation) {
        log.info("SMART INVERTER AUTOMATION: Processing automation {}", automation.getAutomationName());
        ExportLimitState exportLimitState = ExportLimitState.NOT_LIMITED;
        BatteryState batteryState = BatteryState.NO_ACTION;
        // If no condition is met, the automation adds nothing, and its inverters keep whatever
        // other automations or the seeded defaults give them.
        if (!isAnyConditionMet(automation)) {
            log.info("SMART INVERTER AUTOMATION: No conditions met for automation {}", automation.getId());
            return;
        }

        if (automation.isExportLimitEnabled()) {
            try {
                // getCurrentSpotPrice throws when the price is missing, unparsable or flagged
                // invalid. The catch below then leaves this automation at NOT_LIMITED.
                exportLimitState = limitExportAutomationManger.getExportLimitState(automation, getCurrentSpotPrice());
            } catch (Exception e) {
                log.error("SMART INVERTER AUTOMATION: Error while handling export limit state", e);
            }

        }

        Set<Inverter> inverters = automation.getInvertersApplied();
        for (Inverter inverter : inverters) {
            InverterState inverterState = tempInverterStates.get(inverter.getId());
            // Each inverter starts from the default, so a failed evaluation never inherits the
            // previous inverter's decision.
            batteryState = BatteryState.NO_ACTION;
            if (automation.isChargeEnabled() || automation.isForceDischargeEnabled()) {
                try {
                    // The charge manager receives the last confirmed state, not the merged state
                    // of this run. A default state stands in before the first write for this
                    // inverter.
                    InverterState previousState = actualInverterStates.get(inverter.getId());
                    if (previousState == null) {
                        previousState = new InverterState();
                    }
                    // getCurrentBatteryPercentage returns 0 and does not throw when the reading is
                    // missing or invalid, so the manager decides as if the battery were empty.
                    batteryState = chargeAutomationManager.getBatteryState(automation, getCurrentBatteryPercentage(inverter), inverter.getChargeLimit(), inverter.getDischargeLimit(), previousState);
                    log.info("SMART INVERTER AUTOMATION: Battery state for automation {}: {}", automation.getId(), batteryState);
                } catch (Exception e) {
                    log.error("SMART INVERTER AUTOMATION: Error while handling battery state", e);
                }
            }

            // In test mode the result is only logged and adds nothing to what is written.
            if (automation.isTestMode()) {
                log.info("SMART INVERTER AUTOMATION: Test mode, nothing written for inverter {} - battery: {}, export limit: {}", inverter.getId(), batteryState, exportLimitState);
                continue;
            }

            // The first contribution for an inverter that was not seeded, meaning one not yet in
            // actualInverterStates, is taken as it is. This branch is the only way a
            // NOT_MATCHING_REAL_STATE result reaches the write phase, because the merge below
            // never copies it.
            if (inverterState == null) {
                inverterState = new InverterState();
                inverterState.setBatteryState(batteryState);
                inverterState.setExportLimitState(exportLimitState);
                tempInverterStates.put(inverter.getId(), inverterState);
            } else {
                // Merge priority is CHARGE over DISCHARGE over NO_ACTION, and NO_ACTION never
                // overwrites. Example: automation A gives DISCHARGE and automation B gives CHARGE
                // for inverter 3, so the result is CHARGE whichever runs first.
                if (batteryState == BatteryState.CHARGE) {
                    inverterState.setBatteryState(BatteryState.CHARGE);
                } else if (batteryState == BatteryState.DISCHARGE && inverterState.getBatteryState() != BatteryState.CHARGE) {
                    inverterState.setBatteryState(BatteryState.DISCHARGE);
                }

                // LIMITED wins over the other export states. A later NOT_LIMITED never lifts a
                // limit that another automation asked for in this run.
                if (exportLimitState == ExportLimitState.LIMITED) {
                    inverterState.setExportLimitState(ExportLimitState.LIMITED);
                }

                log.info("SMART INVERTER AUTOMATION: Saving state for inverter {} - battery: {}, export limit: {}", inverter.getId(), inverterState.getBatteryState(), inverterState.getExportLimitState());
                tempInverterStates.put(inverter.getId(), inverterState);
            }
        }
    }

    /**
     * Conditions are ORed: one true device setting is enough. An automation with an empty
     * condition list applies on every run.
     */
    private boolean isAnyConditionMet(SmartInverterAutomation automation) {
        if (automation.getAutomationConditions().isEmpty()) {
            return true; // No automation conditions, consider them met
        }

        return automation.getAutomationConditions().stream()
                .anyMatch(deviceSettingManagerService::evaluateDeviceSetting);
    }

    /**
     * Reads from the same repository that the scheduler iterates on each run.
     */
    public List<SmartInverterAutomation> loadAll() {
        return (List<SmartInverterAutomation>) automationRepository.findAll();
    }

    /**
     * After a reset the service treats the inverter as idle and unlimited. On the next run any
     * non-default wanted state is written again, for example a fresh startBatteryCharging, even if
     * the inverter was already charging. The temp entry is dropped here, and the next run seeds it
     * again from the actual map.
     */
    public void resetInverterState(Long inverterId) {
        actualInverterStates.put(inverterId, new InverterState());
        tempInverterStates.remove(inverterId);
    }

    /**
     * Both fields start at the defaults NO_ACTION and NOT_LIMITED. Any fresh instance therefore
     * stands for an inverter with no forced battery operation and its original export limit.
     */
    public static class InverterState {
        private BatteryState batteryState = BatteryState.NO_ACTION;
        private ExportLimitState exportLimitState = ExportLimitState.NOT_LIMITED;
        public BatteryState getBatteryState() {
            return batteryState;
        }
        public ExportLimitState getExportLimitState() {
            return exportLimitState;
        }
        public void setBatteryState(final BatteryState batteryState) {
            this.batteryState = batteryState;
        }
        public void setExportLimitState(final ExportLimitState exportLimitState) {
            this.exportLimitState = exportLimitState;
        }
    }

    public enum BatteryState {
        NO_ACTION,
        CHARGE,
        DISCHARGE
    }

    public enum ExportLimitState {
        NOT_LIMITED,
        LIMITED,
        NOT_MATCHING_REAL_STATE
    }

    /**
     * The value is parsed before the validity flag is checked, so a readable but invalid price
     * still fails. Each failure raises an error event and throws NumberFormatException, which
     * processAutomation catches.
     */
    private Float getCurrentSpotPrice() throws NumberFormatException {
        InfoData currentSpotPriceData = infoDataManagerService.findByDataKey("ote_price_current_hour_local_currency_kwh");
        if (currentSpotPriceData == null) {
            log.error("SMART INVERTER AUTOMATION: Current spot price data is null");
            eventEntryManagerService.raiseEvent("SMART INVERTER AUTOMATION: Error while getting current spot price data. Ignoring automation.", EventEntry.EventType.ERROR, 10);
            throw new NumberFormatException("Current spot price data is null");
        }

        float currentSpotPrice = 0.0F;
        try {
            currentSpotPrice = Float.parseFloat(currentSpotPriceData.getDataValue());
            if (!currentSpotPriceData.isValid()) {
                throw new NumberFormatException("Invalid data value");
            }
        } catch (NumberFormatException e) {
            log.error("SMART INVERTER AUTOMATION: Error while parsing current spot price data", e);
            eventEntryManagerService.raiseEvent("SMART INVERTER AUTOMATION: Error while parsing current spot price data or price is not valid. Ignoring automation.", EventEntry.EventType.ERROR, 10);
            throw new NumberFormatException("Current spot price data is null");
        }

        return currentSpotPrice;
    }

    /**
     * Unlike the spot price, a missing, unparsable or invalid reading returns 0 and not an
     * exception. Each such failure still raises an error event.
     */
    private int getCurrentBatteryPercentage(Inverter inverter) throws NumberFormatException {
        InfoData currentBatteryPercentageData = infoDataManagerService.getInfoDataForInverter(inverter, "solax_battery_remaining_capacity");
        if (currentBatteryPercentageData == null) {
            log.error("SMART INVERTER AUTOMATION: Current battery percentage data is null");
            eventEntryManagerService.raiseEvent("SMART INVERTER AUTOMATION: Error while getting current battery percentage data. Ignoring automation.", EventEntry.EventType.ERROR, 10);
            return 0;
        }

        float currentBatteryPercentage = 0.0F;

        try {
            currentBatteryPercentage = Float.parseFloat(currentBatteryPercentageData.getDataValue());
            if (!currentBatteryPercentageData.isValid()) {
                throw new NumberFormatException("Invalid data value");
            }
        } catch (NumberFormatException e) {
            log.error("SMART INVERTER AUTOMATION: Error while parsing current battery percentage data", e);
            eventEntryManagerService.raiseEvent("SMART INVERTER AUTOMATION: Error while parsing current battery percentage data or percentage is not valid. Ignoring automation.", EventEntry.EventType.ERROR, 10);
            return 0;
        }

        // The cast truncates toward zero, so a reading of "47.9" becomes 47.
        return (int) currentBatteryPercentage;
    }
}
