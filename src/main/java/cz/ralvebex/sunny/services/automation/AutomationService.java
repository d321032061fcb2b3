/*
 * Runs a fixed-delay loop that, when the "automation" setting is true, visits every device
 * returned by loadAll. For each one it reads live values through a device controller, applies the
 * daily reset, publishes metrics as info data and decides whether the device should change state.
 * Devices to switch are only collected during the loop. After it, at most one device is switched
 * off and at most one switched on per pass. A failed switch marks the device ERROR with a
 * timestamp, and handleDeviceErrorState puts it back to OFF once more than ten minutes have
 * passed.
 */
package cz.ralvebex.sunny.services.automation;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.DeviceSetting;
import cz.ralvebex.sunny.domain.DeviceStatus;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.services.DeviceControllers.DeviceController;
import cz.ralvebex.sunny.services.DeviceControllers.DeviceControllerFactory;
import cz.ralvebex.sunny.services.DeviceControllers.ShellyRestService;
import cz.ralvebex.sunny.services.DeviceManagerService;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import cz.ralvebex.sunny.services.collectors.DataCollectorAbstractService;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class AutomationService extends DataCollectorAbstractService {
    private static final Logger log = LoggerFactory.getLogger(AutomationService.class);
    /**
     * Milliseconds used as the fixed delay: the next pass starts 10 s after the previous one
     * finished. Because of the per-device sleep, a pass over N devices takes at least about N
     * seconds on top of this.
     */
    private static final int AUTOMATE_DEVICES_DELAY = 10000;
    /**
     * Pause in milliseconds after each device that reaches the end of the loop body.
     */
    private static final int SLEEP_DURATION = 1000;

    private final SunnyConfigurationService sunnyConfigurationService;
    private final DeviceManagerService deviceManagerService;
    private final EventEntryManagerService eventEntryManagerService;
    private final ShellyRestService shellyRestService;

    public AutomationService(InfoDataManagerService infoDataManagerService, SunnyConfigurationService sunnyConfigurationService,
                           DeviceManagerService deviceManagerService, EventEntryManagerService eventEntryManagerService,
                           ShellyRestService shellyRestService) {
        // The info-data service is held by the base class and read back through
        // getInfoDataManagerService() when computing the surplus-power metric.
        super(infoDataManagerService);
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.deviceManagerService = deviceManagerService;
        this.eventEntryManagerService = eventEntryManagerService;
        this.shellyRestService = shellyRestService;
    }

    /**
     * With fixedDelay, passes never overlap, so the candidate lists and device objects of one pass
     * are not touched by another.
     */
    @Scheduled(fixedDelay = AUTOMATE_DEVICES_DELAY)
    public void automateDevices() {
        // Boolean.parseBoolean yields false for null or for any text other than "true" (ignoring
        // case), so a missing setting also disables automation.
        if (!Boolean.parseBoolean(sunnyConfigurationService.getSetting("automation"))) {
            log.info("Automation is disabled.");
            return;
        }
        // Filled by evaluateDeviceStatus and acted on only after all devices have been visited, so
        // priorities can be compared across devices.
        ArrayList<Device> turnOnDevices = new ArrayList<>();
        ArrayList<Device> turnOffDevices = new ArrayList<>();

        deviceManagerService.loadAll().forEach(device -> {
            log.info("Automation for device: {}", device.getDeviceName());
            // Runs before the controller lookup, so a device without a controller can still leave
            // ERROR.
            handleDeviceErrorState(device);
            DeviceController deviceController = DeviceControllerFactory.createDeviceController(device, eventEntryManagerService, shellyRestService);
            if (deviceController != null) {
                log.info("Device {} - Automation started", device.getDeviceName());
                try {
                    refreshDeviceData(device, deviceController);
                    LocalDate today = LocalDate.now();
                    LocalDate lastReset = device.getDeviceStatus().getDailyResetHappened();
                    // Decided before dailyReset is called, so the check sees the reset date as it
                    // stood at the start of this pass. A null date (never reset) counts as due.
                    boolean dailyResetWillHappen = lastReset == null || !lastReset.isEqual(today);

                    // Called on every pass; the decision whether to reset is left to this method.
                    deviceManagerService.dailyReset(device, deviceController);

                    // After daily reset, we need to reload the device to get fresh status data
                    if (dailyResetWillHappen) {
                        // Store device ID and name for potential error messages
                        Long deviceId = device.getId();
                        String deviceName = device.getDeviceName();

                        // Reload the device from database
                        device = deviceManagerService.loadDevice(deviceId);
                        if (device == null) {
                            log.error("Device {} (ID: {}) could not be reloaded after daily reset", deviceName, deviceId);
                            return;
                        }

                        // Remove old controller from cache and create a fresh one
                        DeviceControllerFactory.removeControllerFromCache(deviceId);
                        deviceController = DeviceControllerFactory.createDeviceController(device, eventEntryManagerService, shellyRestService);
                        if (deviceController == null) {
                            log.error("Device {} (ID: {}) - Failed to recreate controller after reload", deviceName, deviceId);
                            return;
                        }

                        // Refresh data again with the fresh device
                        refreshDeviceData(device, deviceController);
                    }

                    // Metrics are saved before the condition and override checks, so they are
                    // recorded even for devices that are not automated.
                    collectAndSaveDeviceData(device, deviceController);
                    if (!isAnyConditionActive(device)) {
                        log.info("No active conditions for device {}", device.getDeviceName());
                        return;
                    }

                    // Runs before the override check below, so an override whose end time has
                    // passed is handed to resetOverride first.
                    handleDeviceOverride(device);

                    if (device.getDeviceStatus().isManualOverride()) {
                        log.info("Device {} - Manual override in place. Not automating.", device.getDeviceName());
                        return;
                    }
                    evaluateDeviceStatus(device, deviceController, turnOnDevices, turnOffDevices);
                } catch (Exception e) {
                    // Any exception from one device becomes an ERROR event and the loop continues;
                    // the device's state is not changed here.
                    eventEntryManagerService.raiseEvent("Error during automation for device " + device.getDeviceName() + ": " + e.getMessage(), EventEntry.EventType.ERROR, 60);
                }
            } else {
                eventEntryManagerService.raiseEvent("No Device Controller for " + device.getDeviceName(), EventEntry.EventType.WARNING, 60);
            }

            try {
                Thread.sleep(SLEEP_DURATION);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. With the flag set, each later Thread.sleep in this
                // pass throws at once, so the remaining devices each raise this warning and get no
                // pause.
                Thread.currentThread().interrupt();
                eventEntryManagerService.raiseEvent("Interrupted during sleep: " + e.getMessage(), EventEntry.EventType.WARNING, 60);
            }
        });

        // Switch-off candidates are processed before switch-on candidates within the same pass.
        processTurnOffDevices(turnOffDevices);
        processTurnOnDevices(turnOnDevices);
    }

    private boolean isAnyConditionActive(Device device) {
        // False for an empty settings list, so a device with no settings is never automated.
        return device.getDeviceSettings().stream().anyMatch(DeviceSetting::isActive);
    }

    private void handleDeviceErrorState(Device device) {
        if (device.getDeviceStatus().getCurrentState() == DeviceStatus.OperationStatus.ERROR) {
            // toMinutes truncates, so recovery needs at least 11 whole minutes. For example, 10
            // min 59 s gives 10, which is not above 10.
            Duration errorDuration = Duration.between(device.getDeviceStatus().getLastStateChange(), LocalDateTime.now());
            if (errorDuration.toMinutes() > 10) {
                log.debug("Restarting faulty device status - {}", device.getDeviceName());
                // Only the stored status is changed and saved; no command is sent to the device.
                device.getDeviceStatus().setCurrentState(DeviceStatus.OperationStatus.OFF);
                deviceManagerService.saveDeviceStatus(device.getDeviceStatus());
            }
        }
    }


    /**
     * Pulls fresh readings from the controller into the status and saves it immediately. Runtime
     * is whole minutes since the last state change while ON and 0 otherwise; for example, ON since
     * 14:00 gives 37 at 14:37. Exceptions from refreshData propagate to the caller's catch.
     */
    protected void refreshDeviceData(Device device, DeviceController deviceController) throws Exception {
        deviceController.refreshData();
        device.getDeviceStatus().setCurrentConsumption(deviceController.getCurrentConsumption());
        device.getDeviceStatus().setTodayConsumption(deviceController.getTodayConsumption());
        device.getDeviceStatus().setTemperature(deviceController.getTemperature());
        Duration runningTime = Duration.ZERO;
        if (device.getDeviceStatus().getCurrentState() == DeviceStatus.OperationStatus.ON) {
            runningTime = Duration.between(device.getDeviceStatus().getLastStateChange(), LocalDateTime.now());
        }
        device.getDeviceStatus().setCurrentRuntime(runningTime.toMinutes());
        deviceManagerService.saveDeviceStatus(device.getDeviceStatus());
    }


    /**
     * Builds entries keyed "device_<id>_<metric>", each holding a value and a unit, and saves them
     * all at once. Values come from the status that refreshDeviceData just filled, plus the
     * controller's actual on/off state.
     */
    protected void collectAndSaveDeviceData(Device device, DeviceController deviceController) {
        HashMap<String, Map.Entry<String, String>> dataMap = new HashMap<>();
        dataMap.put("device_" + device.getId() + "_current_consumption", Map.entry(String.valueOf(device.getDeviceStatus().getCurrentConsumption()), "W"));
        dataMap.put("device_" + device.getId() + "_today_consumption", Map.entry(String.valueOf(device.getDeviceStatus().getTodayConsumption()), "kWh"));
        dataMap.put("device_" + device.getId() + "_last_day_total_consumption", Map.entry(String.valueOf(device.getDeviceStatus().getLastDayTotalConsumption()), "kWh"));
        dataMap.put("device_" + device.getId() + "_state", Map.entry(String.valueOf(device.getDeviceStatus().getCurrentState()), ""));
        dataMap.put("device_" + device.getId() + "_real_state", Map.entry(String.valueOf(deviceController.getActualStatus()), ""));
        dataMap.put("device_" + device.getId() + "_real_state_numeric", Map.entry(String.valueOf(deviceController.getActualStatus() ? 1 : 0), ""));
        dataMap.put("device_" + device.getId() + "_state_numeric", Map.entry(String.valueOf(device.getDeviceStatus().getCurrentState() == DeviceStatus.OperationStatus.ON ? 1 : 0), ""));

        // Both inverter figures are looked up by key in stored info data. If either is absent, the
        // power-left entry is simply left out.
        Optional<InfoData> solarPowerNow = Optional.ofNullable(super.getInfoDataManagerService().findByDataKey("solax_solar_panels_power_total"));
        Optional<InfoData> houseConsumptionNow = Optional.ofNullable(super.getInfoDataManagerService().findByDataKey("solax_power_consumption_now"));

        if (solarPowerNow.isPresent() && houseConsumptionNow.isPresent()) {
            try {
                // A value that Double.parseDouble cannot read only drops this entry with a
                // warning; the remaining entries are still saved.
                double powerLeftAfterTurnOn = getPowerLeftAfterTurnOn(device, solarPowerNow.get(), houseConsumptionNow.get());
                dataMap.put("device_" + device.getId() + "_power_left_after_turn_on", Map.entry(String.valueOf(powerLeftAfterTurnOn), "W"));
            } catch (NumberFormatException e) {
                eventEntryManagerService.raiseEvent("Error calculating power left after turn on.", EventEntry.EventType.WARNING, 60);
            }
        }

        dataMap.put("device_" + device.getId() + "_temperature", Map.entry(String.valueOf(device.getDeviceStatus().getTemperature()), "°C"));
        // Stored runtime for today plus the current running stretch; for example, 45 + 37 gives 82
        // min.
        dataMap.put("device_" + device.getId() + "_today_runtime", Map.entry(String.valueOf(device.getDeviceStatus().getTodayRuntime() + device.getDeviceStatus().getCurrentRuntime()), "min"));

        saveinfodata(dataMap);
    }

    /**
     * Checks in this order: stored state versus the device's real state, then turn-on, then
     * turn-off, otherwise no action. A device in ERROR whose controller reports off matches none
     * of the first three, so it stays put until handleDeviceErrorState resets it.
     */
    private void evaluateDeviceStatus(Device device, DeviceController deviceController, ArrayList<Device> turnOnDevices, ArrayList<Device> turnOffDevices) {
        boolean actualStatus = deviceController.getActualStatus();
        // A mismatch is when the controller reports on while the stored state is not ON, or
        // reports off while the stored state is ON.
        if (actualStatus != (device.getDeviceStatus().getCurrentState() == DeviceStatus.OperationStatus.ON)) {
            handleDeviceStatusMismatch(device, actualStatus);
        } else if (deviceManagerService.shouldDeviceTurnOn(device) && device.getDeviceStatus().getCurrentState() == DeviceStatus.OperationStatus.OFF) {
            log.info("Device {} - Turning ON", device.getDeviceName());
            eventEntryManagerService.raiseEvent("Device " + device.getDeviceName() + " is going to be turned ON.", EventEntry.EventType.INFO, 0);
            turnOnDevices.add(device);
        } else if (!deviceManagerService.shouldDeviceTurnOn(device) && device.getDeviceStatus().getCurrentState() == DeviceStatus.OperationStatus.ON) {
            log.info("Device {} - Turning OFF", device.getDeviceName());
            eventEntryManagerService.raiseEvent("Device " + device.getDeviceName() + " is going to be turned OFF.", EventEntry.EventType.INFO, 0);
            turnOffDevices.add(device);
        } else {
            // shouldDeviceTurnOn is called again for each log and event argument, so the decision
            // can be evaluated several times per device.
            log.info("Device {} - No action needed: state: {}, should turn on: {}", device.getDeviceName(), device.getDeviceStatus().getCurrentState(), deviceManagerService.shouldDeviceTurnOn(device));
            eventEntryManagerService.raiseEvent("Device " + device.getDeviceName() + " staying in current state. State: " + device.getDeviceStatus().getCurrentState() + "; should turn on: " + deviceManagerService.shouldDeviceTurnOn(device), EventEntry.EventType.INFO, 1);
        }
    }

    private void handleDeviceStatusMismatch(Device device, boolean actualStatus) {
        // Calls turnOnDevice when the controller reports on and turnOffDevice when it reports off,
        // so the stored state follows the device's real state rather than the other way round.
        if (device.isForceActualStatus()) {
            boolean result = actualStatus
                    ? deviceManagerService.turnOnDevice(device, false)
                    : deviceManagerService.turnOffDevice(device, false);
            if (result) {
                eventEntryManagerService.raiseEvent("Device " + device.getDeviceName() + " state forced successfully.", EventEntry.EventType.WARNING, 60);
            } else {
                eventEntryManagerService.raiseEvent("Device " + device.getDeviceName() + " could not be forced.", EventEntry.EventType.ERROR, 60);
            }
        } else {
            eventEntryManagerService.raiseEvent("Device " + device.getDeviceName() + " - Status mismatch. Not forcing.", EventEntry.EventType.WARNING, 30);
        }
    }

    private void handleDeviceOverride(Device device) {
        if (device.getDeviceStatus().isManualOverride()) {
            // Strictly after: at exactly overriddenUntil the override still holds.
            if (LocalDateTime.now().isAfter(device.getDeviceStatus().getOverriddenUntil())) {
                log.debug("Device {} - Manual override ended. Resuming automation.", device.getDeviceName());
                deviceManagerService.resetOverride(device);
            } else {
                log.debug("Override in place for device {}, not automating.", device.getDeviceName());
            }
        }
    }

    private void processTurnOffDevices(ArrayList<Device> turnOffDevices) {
        if (!turnOffDevices.isEmpty()) {
            // Ascending order, so index 0 has the lowest priority value; for example, priorities
            // 3, 1, 2 switch off the device with 1. The others are re-evaluated on later passes.
            turnOffDevices.sort(Comparator.comparing(Device::getCurrentDevicePriority));
            Device deviceToTurnOff = turnOffDevices.get(0);
            if (deviceManagerService.turnOffDevice(deviceToTurnOff, false)) {
                eventEntryManagerService.raiseEvent("Device " + deviceToTurnOff.getDeviceName() + " turned OFF successfully.", EventEntry.EventType.SUCCESS);
            } else {
                eventEntryManagerService.raiseEvent("Device " + deviceToTurnOff.getDeviceName() + " - turn OFF was not confirmed!", EventEntry.EventType.ERROR);
                // Marked ERROR and saved, so the next pass sees it; the 10-minute recovery above
                // counts from this timestamp.
                deviceToTurnOff.getDeviceStatus().setCurrentState(DeviceStatus.OperationStatus.ERROR);
                deviceToTurnOff.getDeviceStatus().setLastStateChange(LocalDateTime.now());
                deviceManagerService.saveDeviceStatus(deviceToTurnOff.getDeviceStatus());
            }
        }
    }

    private void processTurnOnDevices(ArrayList<Device> turnOnDevices) {
        if (!turnOnDevices.isEmpty()) {
            // Reversed order puts the highest priority value first; for example, priorities 3, 1,
            // 2 switch on the device with 3.
            turnOnDevices.sort(Comparator.comparing(Device::getCurrentDevicePriority).reversed());
            Device deviceToTurnOn = turnOnDevices.get(0);
            if (deviceManagerService.turnOnDevice(deviceToTurnOn, false)) {
                eventEntryManagerService.raiseEvent("Device " + deviceToTurnOn.getDeviceName() + " turned ON successfully.", EventEntry.EventType.SUCCESS);
            } else {
                // Same ERROR marking as the turn-off path. While in ERROR the device is skipped by
                // the on/off branches until the ten-minute recovery.
                eventEntryManagerService.raiseEvent("Device " + deviceToTurnOn.getDeviceName() + " - turn ON was not confirmed! Device in error state.", EventEntry.EventType.ERROR, 10);
                deviceToTurnOn.getDeviceStatus().setCurrentState(DeviceStatus.OperationStatus.ERROR);
                deviceToTurnOn.getDeviceStatus().setLastStateChange(LocalDateTime.now());
                deviceManagerService.saveDeviceStatus(deviceToTurnOn.getDeviceStatus());
            }
        }
    }

    /**
     * Surplus is solar power minus house consumption, minus the device's own consumption only when
     * it is OFF. For example, with solar 3000, house 1200 and device 2000: OFF gives -200, while
     * ON or ERROR gives 1800.
     */
    private static double getPowerLeftAfterTurnOn(Device device, InfoData solarPowerNow, InfoData houseConsumptionNow) {
        double solarPowerNowValue = Double.parseDouble(solarPowerNow.getDataValue());
        double houseConsumptionNowValue = Double.parseDouble(houseConsumptionNow.getDataValue());
        return device.getDeviceStatus().getCurrentState() == DeviceStatus.OperationStatus.OFF
                ? solarPowerNowValue - houseConsumptionNowValue - device.getDeviceConsumption()
                : solarPowerNowValue - houseConsumptionNowValue;
    }

    /**
     * Returns an empty map; this service saves its values through saveinfodata in
     * collectAndSaveDeviceData instead.
     */
    @Override
    public HashMap<String, Map.Entry<String, String>> collectData() {
        return new HashMap<>();
    }
}
