package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.domain.DeviceSetting;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.domain.InverterAction;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.repositories.InverterActionRepository;
import cz.ralvebex.sunny.services.collectors.DataCollectorAbstractService;
import cz.ralvebex.sunny.services.modbus.ModbusServiceFactory;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * This service is an manager which manages basic operations with an inverter action.
 * When an inverter action is saved, then executed on
 * the inverter or deleted, all operations are handled by this service.
 * <p>
 * It scans the inverter actions for automated checks for execution and executes them, if they require action on the inverter.
 * <p>
 * Action is executed on an inverter only if a daily count check has passed.
 * This is to ensure safe operation, so that there is only a certain amount of fluctuations in the inverter
 * configuration per day.
 * <p>
 * It also has an action queue that is periodically checked if something should be executed on the inverter.
 * This is so that the execution of multiple actions at one time is not blocking and executed immediately.
 */
@Service
public class InverterActionServiceManager extends DataCollectorAbstractService
{

    private final SunnyConfigurationService sunnyConfigurationService;
    private final InverterActionRepository inverterActionRepository;
    private final DeviceSettingManagerService deviceSettingManagerService;
    private final EventEntryManagerService eventEntryManagerService;
    private final ModbusServiceFactory modbusServiceFactory;
    /**
     * Plain LinkedList, not a concurrent queue: it is filled by the per-minute automation run and
     * drained by the per-second ProcessQueue run, so it relies on those scheduled calls not
     * overlapping. Its contents live only in memory and are lost on restart, while the enabled
     * flag set alongside them is persisted.
     */
    private final Queue<InverterAction> inverterActionQueue;

    @Autowired
    public InverterActionServiceManager(
        ModbusServiceFactory modbusServiceFactory,
        EventEntryManagerService eventEntryManagerService,
        InfoDataManagerService infoDataManagerService,
        DeviceSettingManagerService deviceSettingManagerService,
        SunnyConfigurationService sunnyConfigurationService,
        InverterActionRepository inverterActionRepository) {
        super(infoDataManagerService);
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.inverterActionRepository = inverterActionRepository;
        this.deviceSettingManagerService = deviceSettingManagerService;
        this.eventEntryManagerService = eventEntryManagerService;
        this.modbusServiceFactory = modbusServiceFactory;
        this.inverterActionQueue = new LinkedList<>();
    }

    /**
     * fixedDelay counts from the end of the previous run, so a slow cycle pushes the next one back
     * rather than overlapping it.
     */
    @Scheduled(fixedDelay = 60000) // Every minute
    public void automateInverterActions() {
        // This method is used to automate inverter actions based on device settings
        NicePrinter.nicePrint("Automation cycle for inverter actions starting.", sunnyConfigurationService.getSetting("debug_mode"));

        // If automation is disabled, skip the automation cycle
        if (!Boolean.parseBoolean(sunnyConfigurationService.getSetting("automation"))) {
            return;
        }

        NicePrinter.nicePrint("Automation cycle for inverter actions started.", sunnyConfigurationService.getSetting("debug_mode"));

        // Select all inverter actions registered
        Iterable<InverterAction> inverterActions = this.getAllInverterActions();
        LocalDateTime now = LocalDateTime.now();

        for (InverterAction inverterAction : inverterActions) {

            NicePrinter.nicePrint("Automation cycle for inverter actions: Checking inverter action " +
                    inverterAction.getInverteractionName() + ".", sunnyConfigurationService.getSetting("debug_mode"));

            // Check if inverter action is enabled
            if (inverterAction.isEnabled())
            {
                // Initialize the last state change if it was never set
                if (inverterAction.getLastStateChange() == null) {
                    // A missing timestamp is set to now, so the first enabled cycle measures zero
                    // minutes and fails any positive minimum active time.
                    inverterAction.setLastStateChange(now);
                }

                // Check how long the inverter action is active
                Duration activeDuration = Duration.between(inverterAction.getLastStateChange(), now);
                // Whole minutes, truncated: 59 seconds active gives 0, 90 seconds gives 1.
                int currentActiveMinutes = (int) activeDuration.toMinutes();

                inverterAction.setCurrentActiveTime(currentActiveMinutes);
            }
            else
            {
                // Disabled actions count as zero minutes; the bounds check below applies only to
                // enabled actions, so a disabled one is still evaluated.
                inverterAction.setCurrentActiveTime(0);
            }

            // Saved before the bounds and condition checks, so the active time is stored even when
            // this cycle skips the action.
            inverterActionRepository.save(inverterAction); // Save the inverter action with updated active time

            // Check if the active time is within the allowed bounds
            if (inverterAction.isEnabled() && (inverterAction.getCurrentActiveTime() < inverterAction.getMinActiveTime() ||
                    (inverterAction.getCurrentActiveTime() > inverterAction.getMaxActiveTime() && inverterAction.getMaxActiveTime() > 0))) {

                eventEntryManagerService.raiseEvent("INVERTER ACTION AUTOMATION: Inverter action " + inverterAction.getInverteractionName() +
                        " is outside active time bounds.",
                        EventEntry.EventType.WARNING, 60);

                continue; // Skip if the active time is outside the allowed range
            }

            // Check if the inverter action has any device settings attached
            if (inverterAction.getDeviceSettings() == null || inverterAction.getDeviceSettings().isEmpty()) {
                eventEntryManagerService.raiseEvent("INVERTER ACTION AUTOMATION: Automation not happening as inverter action " + inverterAction.getInverteractionName() +
                        " does not have any Automation Condition active.",
                        EventEntry.EventType.SUCCESS, 60);
                continue; // Skip if no device setting is attached
            }

            // If all conditions are met, we can proceed to execute the inverter action
            if (shouldExecuteAction(inverterAction)) {

                eventEntryManagerService.raiseEvent("INVERTER ACTION AUTOMATION: Executing inverter action " + inverterAction.getInverteractionName() + "."
                        , EventEntry.EventType.SUCCESS, 60);


                executeInverterAction(inverterAction); // Call the method to execute the action
            }
            else
            {
                // The flag is read directly here and checked again inside setOriginalValue, which
                // also returns early for actions that are not enabled.
                if (inverterAction.shouldSetOriginalValue)
                {
                    setOriginalValue(inverterAction); // Set original value if configured to do so
                }
                else
                {

                    eventEntryManagerService.raiseEvent("INVERTER ACTION AUTOMATION: Inverter action " + inverterAction.getInverteractionName() +
                            " no longer valid, but not setting original value.", EventEntry.EventType.WARNING, 60);

                    // set the inverter action to DISABLED, so that it can be re-enabled next time
                    inverterAction.setEnabled(false);

                    inverterActionRepository.save(inverterAction); // Save the inverter action with updated enabled state
                }
            }
        }

        // Update collected data
        collectData();

    }

    /**
     * Save a provided inverter action
     * @param inverterAction inverter action
     */
    public void saveInverterAction(InverterAction inverterAction)
    {
        inverterActionRepository.save(inverterAction);
    }

    /**
     * Delete a provided inverter action
     * @param inverterAction inverter action
     */
    public void deleteInverterAction(InverterAction inverterAction)
    {
        inverterActionRepository.delete(inverterAction);
    }

    /**
     * Delete an inverter action by its ID.
     * @param id The ID of the inverter action to delete.
     */
    public void deleteInverterActionById(Long id)
    {
        inverterActionRepository.deleteById(id);
    }

    /**
     * Get an inverter action by its ID.
     *
     * @param id The ID of the inverter action to retrieve.
     * @return The inverter action with the specified ID, or null if not found.
     */
    public InverterAction getInverterActionById(Long id)
    {
        return inverterActionRepository.findById(id).orElse(null);
    }

    /**
     * Get all inverter actions from the repository.
     *
     * @return An iterable collection of all inverter actions.
     */
    public Iterable<InverterAction> getAllInverterActions()
    {
        return inverterActionRepository.findAll();
    }

    /**
     * Determine if an action should be executed based on the device setting.
     * This method checks if the device setting is active and evaluates it to determine if the action should trigger.
     * @param inverterAction The inverter action to evaluate.
     * @return true if the action should be executed, false otherwise.
     */
    public boolean shouldExecuteAction(InverterAction inverterAction)
    {
        // An inverter action can have more than one device setting, so we check all of them

        for (DeviceSetting deviceSetting : inverterAction.getDeviceSettings())
        {
            if (deviceSetting.isActive() && deviceSettingManagerService.evaluateDeviceSetting(deviceSetting))
            {
                return true; // If any device setting is active and evaluates to true, we should execute the inverter action
            }
        }

        // If we reach here, it means no active device setting evaluated to true

        return false;
    }

    /**
     * Checks no of writes to inverter and if it is under a limit, allow another write.
     * If its over a limit, limit the writes to inverter.
     * It should eliminate sudden fluctuations in the inverter operation that should not happen.
     *
     * @param inverter Inverter
     * @return Decision on wheter continue with inverter write
     */
    public boolean countCheck(Inverter inverter)
    {
        LocalDate today = LocalDate.now();
        DateTimeFormatter formatter_today = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String formattedDateToday = today.format(formatter_today);

        // Both keys carry the inverter id, so each inverter has its own daily counter and reset
        // date. A missing record starts at count "0" and reset date "1970-01-01", which never
        // equals today and so forces the reset below on first use.
        InfoData inverterActionCountToday = Optional.ofNullable(super.getInfoDataManagerService().findByDataKey("inverteraction_count_today_"+inverter.getId()))
            .orElse(new InfoData("inverteraction_count_today_"+inverter.getId(), "0", "", 60 * 10));
        InfoData inverterActionCountResetDate = Optional.ofNullable(super.getInfoDataManagerService().findByDataKey("inverteraction_count_reset_date_"+inverter.getId()))
            .orElse(new InfoData("inverteraction_count_reset_date_"+inverter.getId(), "1970-01-01", "", 60 * 1000));

        //if date changed since last run of action, counter should be reseted
        if (!inverterActionCountResetDate.getDataValue().equals(formattedDateToday))
        {
            inverterActionCountResetDate.setDataValue(formattedDateToday);
            super.saveinfodata(inverterActionCountResetDate, true);

            inverterActionCountToday.setDataValue("0");
            super.saveinfodata(inverterActionCountToday, true);
        }

        int count = 0;
        //try to parse count to int
        try
        {
            count = Integer.parseInt(inverterActionCountToday.getDataValue());
        }
        catch (NumberFormatException e)
        {
            // An unreadable stored value is treated as 10, which trips the warning but not the
            // block at 50; the counter is then incremented and overwritten with "11".
            count = 10; //emergency brake
            eventEntryManagerService.raiseEvent("INVERTER ACTION: Inverter " + inverter.getInverterName() +" - Could not parse inverteraction_count_today to int. Setting to 10." , EventEntry.EventType.WARNING, 60);
            super.saveinfodata(inverterActionCountToday, true);
        }

        //notify user of something shady
        if (count >= 10)
        {
            eventEntryManagerService.raiseEvent("INVERTER ACTION: Inverter " + inverter.getInverterName() +" -  You already executed " + count +" actions on the inverter today. Be careful of running too many changes! It could damage your inverter.",EventEntry.EventType.WARNING, 10);
        }
        //emergency brake: dont let shady things happen
        if (count >= 50)
        {
            eventEntryManagerService.raiseEvent("INVERTER ACTION: Inverter " + inverter.getInverterName() +" -  You already executed " + count +" actions on the inverter today. No more actions are allowed to prevent damage on the inverter. Canceling action.",EventEntry.EventType.WARNING, 10);
            return false;
        }

        // The counter is incremented when the check passes, before anything is written to the
        // inverter, so it counts approved attempts rather than completed writes.
        count++;
        inverterActionCountToday.setDataValue(String.valueOf(count));
        super.saveinfodata(inverterActionCountToday, true);

        return true;
    }

    /**
     * Exectue the inverter action on the inverter.
     * This method is responsible for executing an inverter action, which could involve sending commands to the inverter.
     * It checks if the action is already enabled and if its count check has passed.
     * @param inverterAction The inverter action to execute.
     */
    public void executeInverterAction(InverterAction inverterAction)
    {
        // Any early return inside the loop abandons the action; it is queued, for all its
        // inverters at once, only after every inverter has passed the checks.
        for (Inverter inverter : inverterAction.getInvertersApplied())
        {
            //Check if modbus serivce is available
            if (modbusServiceFactory.getModbusService(inverter) == null)
            {
                eventEntryManagerService.raiseEvent("INVERTER ACTION: Inverter " + inverter.getInverterName() +
                        " - Could not execute action "+inverterAction.getInverteractionName()+" on the inverter as the modbus service is not available. You have to select modbus protocol as a connection type.",
                        EventEntry.EventType.WARNING, 60);
                return;
            }

            // do not execute an already executed action
            if (inverterAction.isEnabled())
            {
                return;
            }

            if (!countCheck(inverter))
            {
                return;
            }
        }

        //asynchronousy process the inverteraction
        inverterActionQueue.offer(inverterAction);

        inverterAction.setEnabled(true);
        // Restarts the active-time clock used by the bounds check in the automation cycle.
        inverterAction.setLastStateChange(LocalDateTime.now());
        inverterActionRepository.save(inverterAction);

        for (Inverter inverter : inverterAction.getInvertersApplied())
        {
            eventEntryManagerService.raiseEvent("INVERTER ACTION: Inverter " + inverter.getInverterName() +
                    " - Added to queue action "+inverterAction.getInverteractionName()+" on the inverter.", EventEntry.EventType.INFO, 0);
        }

    }

    /**
     * Process the actions in the queue, if there are any.
     * Actions can be written to the inverter synchronously.
     */
    @Scheduled(fixedDelay = 1000) // Every second checks the queue
    protected void ProcessQueue()
    {
        // The empty check and the poll below are separate steps; the null check after poll still
        // covers an empty queue.
        if (inverterActionQueue.isEmpty())
        {
            return; // No actions to process
        }

        InverterAction inverterAction = inverterActionQueue.poll(); // Get the next inverter action from the queue
        if (inverterAction == null)
        {
            return; // No valid action to process
        }

        // Only the SINGLE write mode writes anything; actions in any other mode are removed from
        // the queue without a write.
        if (inverterAction.getWriteMode() == InverterAction.WriteMode.SINGLE)
        {
            for (Inverter inverter : inverterAction.getInvertersApplied())
            {
                // getModbusService is not null-checked here; it was checked for every inverter
                // before the action was queued.
                modbusServiceFactory.getModbusService(inverter).writeSingleRegister(inverterAction.registerAddress, inverterAction.registerValue, inverterAction.testMode, 0);
            }
        }
    }

    /**
     * Set the original value of the inverter action on the inverter.
     * This method is called when the action is no longer valid or should be reset.
     * It restores the original settings of the inverter action.
     * @param inverterAction The inverter action to reset to its original value.
     */
    public void setOriginalValue(InverterAction inverterAction)
    {
        if (!inverterAction.shouldSetOriginalValue) {
            return; // If the action is configured not to set original value, do nothing
        }

        NicePrinter.nicePrint("INVERTER ACTION AUTOMATION: Setting original value for action " + inverterAction.getInverteractionName() + " on the inverter.",
                sunnyConfigurationService.getSetting("debug_mode"));

        // Only an enabled action can be restored, so a single restore happens per enable, and
        // repeated cycles do not rewrite the original value.
        if (!inverterAction.isEnabled())
        {
            return; // If the action is already disabled, do not proceed with setting the original value
        }

        // Write the original value back to the inverter register
        if (inverterAction.getWriteMode() == InverterAction.WriteMode.SINGLE)
        {
            // The restore is written directly, not through the queue, and skips countCheck, so it
            // does not add to the daily write count.
            for (Inverter inverter : inverterAction.getInvertersApplied())
            {
                if (modbusServiceFactory.getModbusService(inverter) == null)
                {
                    eventEntryManagerService.raiseEvent("INVERTER ACTION: Inverter " + inverter.getInverterName() +
                            " - Could not set original value of action "+inverterAction.getInverteractionName()+" on the inverter as the modbus service is not available.",
                            EventEntry.EventType.WARNING, 60);
                    continue;
                }
                modbusServiceFactory.getModbusService(inverter).writeSingleRegister(inverterAction.registerAddress, inverterAction.originalValue, inverterAction.testMode, 0);
            }
        }

        inverterAction.setEnabled(false); // Mark the action as disabled after setting the original value
        // Restarts the active-time clock for the disabled state as well.
        inverterAction.setLastStateChange(LocalDateTime.now()); // Update the last state change timestamp
        inverterActionRepository.save(inverterAction);

        eventEntryManagerService.raiseEvent("INVERTER ACTION: Set original value on action " + inverterAction.getInverteractionName() +
                " on the inverter.", EventEntry.EventType.INFO, 0);

    }

    /**
     * Collect data about inverter actions and write them to the database, so that others can use them for automation.
     * This method is called periodically to ensure that the data is up-to-date.
     *
     * @return A map containing the collected data about inverter actions.
     */
    @Override
    public HashMap<String, Map.Entry<String, String>> collectData() {

        try {
            for (InverterAction inverterAction : inverterActionRepository.findAll())
            {
                // Keys follow "inverteraction_<id>_enabled", for example
                // "inverteraction_7_enabled" with the value "true" or "false".
                saveinfodata(new InfoData("inverteraction_" + inverterAction.getId() + "_enabled", String.valueOf(inverterAction.isEnabled()), "", 60*1000), true);

                // there is problems with conbination of numerical and boolean value comparison, so how add another datapoint with numeric value
                if (inverterAction.isEnabled()) {
                    saveinfodata(new InfoData("inverteraction_" + inverterAction.getId() + "_enabled_numeric", "1", "", 60*1000), true);
                }
                else
                {
                    saveinfodata(new InfoData("inverteraction_" + inverterAction.getId() + "_enabled_numeric", "0", "", 60*1000), true);
                }

            }
        }
        catch (Exception e)
        {
            // Any failure stops the loop, so entries not yet reached in this run keep their
            // previous stored values.
            eventEntryManagerService.raiseEvent("INVERTER ACTION: Could not collect data for inverter actions: " + e.getMessage(), EventEntry.EventType.WARNING, 60); // Log the error
        }

        // Always empty; the data is written to storage through saveinfodata, not returned.
        return new HashMap<>();
    }
}
