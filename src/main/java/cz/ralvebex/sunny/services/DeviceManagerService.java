package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.DeviceSetting;
import cz.ralvebex.sunny.domain.DeviceStatus;
import cz.ralvebex.sunny.repositories.DeviceRepository;
import cz.ralvebex.sunny.repositories.DeviceStatusRepository;
import cz.ralvebex.sunny.services.DeviceControllers.DeviceController;
import cz.ralvebex.sunny.services.DeviceControllers.DeviceControllerFactory;
import cz.ralvebex.sunny.services.DeviceControllers.DimmerController;
import cz.ralvebex.sunny.services.DeviceControllers.ShellyRestService;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Loads and switches devices. State changes are persisted through the status repository, not by
 * saving the device.
 */
@Service
public class DeviceManagerService {

    private static final Logger log = LoggerFactory.getLogger(DeviceManagerService.class);

    private final DeviceRepository deviceRepository;
    private final DeviceStatusRepository deviceStatusRepository;
    private final DeviceSettingManagerService deviceSettingManagerService;
    private final EventEntryManagerService eventEntryManagerService;
    private final ShellyRestService shellyRestService;

    public DeviceManagerService(DeviceRepository deviceRepository, DeviceStatusRepository deviceStatusRepository,
                                DeviceSettingManagerService deviceSettingManagerService, EventEntryManagerService eventEntryManagerService,
                                ShellyRestService shellyRestService) {
        this.deviceRepository = deviceRepository;
        this.deviceStatusRepository = deviceStatusRepository;
        this.deviceSettingManagerService = deviceSettingManagerService;
        this.eventEntryManagerService = eventEntryManagerService;
        this.shellyRestService = shellyRestService;
    }

    public ArrayList<Device> loadAll() {
        ArrayList<Device> devices = new ArrayList<>();
        deviceRepository.findAll().forEach(devices::add);
        return devices;
    }

    /**
     * Devices whose controller can dim.
     */
    public List<Device> loadAllDimmableDevices() {
        // Builds a controller for every device on each call. A device with no controller gets
        // null, which fails instanceof and is left out.
        return loadAll().stream()
                .filter(device -> DeviceControllerFactory.createDeviceController(device, eventEntryManagerService, shellyRestService) instanceof DimmerController)
                .collect(Collectors.toList());
    }

    /**
     * Returns null when no device has this id.
     */
    public Device loadDevice(Long id) {
        // The id must not be null, because Spring Data rejects a null id.
        return deviceRepository.findById(id).orElse(null);
    }

    /**
     * True when any active condition of the device evaluates true.
     */
    public boolean shouldDeviceTurnOn(Device device) {
        // Inactive conditions are never evaluated. The first true one ends the loop, so later
        // conditions are not evaluated either.
        for (DeviceSetting deviceSetting : device.getDeviceSettings()) {
            if (deviceSetting.isActive() && deviceSettingManagerService.evaluateDeviceSetting(deviceSetting)) {
                return true;
            }
        }
        return false;
    }

    /**
     * manualOverride is not used: every caller passes false, and nothing gives an override end time.
     */
    public boolean turnOnDevice(Device device, boolean manualOverride) {
        return switchDevice(device, true);
    }

    /**
     * Like turnOnDevice, this ignores manualOverride.
     */
    public boolean turnOffDevice(Device device, boolean manualOverride) {
        return switchDevice(device, false);
    }

    /**
     * Switches through the device's controller; only a successful switch records and stores the new
     * state. Switching off adds the ended ON stretch to todayRuntime.
     */
    private boolean switchDevice(Device device, boolean turnOn) {
        DeviceController deviceController = DeviceControllerFactory.createDeviceController(device, eventEntryManagerService, shellyRestService);
        if (deviceController == null) {
            log.warn("Device {} has no controller, cannot switch it.", device.getDeviceName());
            return false;
        }
        // If the controller reports failure, the status is left untouched and nothing is saved.
        if (!(turnOn ? deviceController.turnOnDevice() : deviceController.turnOffDevice())) {
            return false;
        }
        // Precondition: the device has a status. The physical switch has already happened by this
        // point.
        DeviceStatus deviceStatus = device.getDeviceStatus();
        LocalDateTime now = LocalDateTime.now();
        // Only switching off a device recorded as ON counts runtime. toMinutes truncates: on at
        // 10:00 and off at 11:30:59 adds 90. A repeated turn-on moves lastStateChange forward, so
        // only the time since the latest turn-on is counted.
        if (!turnOn && deviceStatus.getCurrentState() == DeviceStatus.OperationStatus.ON && deviceStatus.getLastStateChange() != null) {
            deviceStatus.setTodayRuntime(deviceStatus.getTodayRuntime() + Duration.between(deviceStatus.getLastStateChange(), now).toMinutes());
            deviceStatus.setCurrentRuntime(0);
        }
        deviceStatus.setCurrentState(turnOn ? DeviceStatus.OperationStatus.ON : DeviceStatus.OperationStatus.OFF);
        // Updated even when the state was already the requested one.
        deviceStatus.setLastStateChange(now);
        saveDeviceStatus(deviceStatus);
        log.info("Device {} switched {}", device.getDeviceName(), deviceStatus.getCurrentState());
        return true;
    }

    public void resetOverride(Device device) {
        device.getDeviceStatus().setManualOverride(false);
        device.getDeviceStatus().setOverriddenUntil(null);
        saveDeviceStatus(device.getDeviceStatus());
    }

    public void saveDeviceStatus(DeviceStatus deviceStatus) {
        deviceStatusRepository.save(deviceStatus);
    }

    /**
     * Once a day: the controller's meter total becomes the base for today's consumption and
     * today's runtime starts again from 0.
     */
    public void dailyReset(Device device, DeviceController deviceController) {
        // Precondition: the device has a status.
        DeviceStatus deviceStatus = device.getDeviceStatus();
        LocalDate today = LocalDate.now();
        // Runs at most once per calendar date in the system default time zone. A null date never
        // equals today, so a device that has never been reset is reset.
        if (today.equals(deviceStatus.getDailyResetHappened())) {
            return;
        }
        // Read before anything is stored. If the controller throws, the date stays unchanged and
        // the next call tries again.
        deviceStatus.setLastDayTotalConsumption(deviceController.getTotalConsumption());
        // currentRuntime is not touched here. A device on from 23:00, reset at 00:05 and switched
        // off at 01:00 gets 120 minutes added to the new day.
        deviceStatus.setTodayRuntime(0);
        deviceStatus.setDailyResetHappened(today);
        saveDeviceStatus(deviceStatus);
    }
}
