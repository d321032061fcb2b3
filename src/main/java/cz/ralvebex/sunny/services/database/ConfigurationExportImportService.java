/*
 * Writes every stored configuration table of the application, plus daily records and dashboard
 * entries, into one pretty-printed JSON file, and reads such a file back into the database. Export
 * loads each repository's full contents into the ConfigurationExport container and serializes it
 * with one shared ObjectMapper. Import deserializes the same container, optionally wipes the
 * tables, then saves each list in a fixed order. Because ids read from the file may not match the
 * target database, most import steps clear the id and point nested references at rows already
 * stored, matching by names or other fields. Main configuration, dashboard entries and daily
 * records instead reuse the id of a stored row with the same key, name or date, so importing them
 * again updates those rows.
 */
package cz.ralvebex.sunny.services.database;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import cz.ralvebex.sunny.domain.CustomDashboardData;
import cz.ralvebex.sunny.domain.DailyRecord;
import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.DeviceSetting;
import cz.ralvebex.sunny.domain.DeviceStatus;
import cz.ralvebex.sunny.domain.Diverter;
import cz.ralvebex.sunny.domain.EmailNotification;
import cz.ralvebex.sunny.domain.MainSunnyConfiguration;
import cz.ralvebex.sunny.domain.SmartInverterAutomation;
import cz.ralvebex.sunny.domain.Trigger;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.repositories.CustomDashboardDataRepository;
import cz.ralvebex.sunny.repositories.DailyRecordRepository;
import cz.ralvebex.sunny.repositories.DeviceRepository;
import cz.ralvebex.sunny.repositories.DeviceSettingRepository;
import cz.ralvebex.sunny.repositories.DiverterRepository;
import cz.ralvebex.sunny.repositories.InverterRepository;
import cz.ralvebex.sunny.repositories.MainSunnyConfigurationRepository;
import cz.ralvebex.sunny.repositories.NotificationRepository;
import cz.ralvebex.sunny.repositories.SmartInverterAutomationRepository;
import cz.ralvebex.sunny.repositories.TriggerRepository;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for exporting and importing complete application configuration
 */
@Service
public class ConfigurationExportImportService {

    /**
     * Repositories are field-injected by Spring after construction, so the constructor must not
     * use them; each one backs one list of ConfigurationExport.
     */
    @Autowired
    private DeviceRepository deviceRepository;

    @Autowired
    private DeviceSettingRepository deviceSettingRepository;

    @Autowired
    private TriggerRepository triggerRepository;

    @Autowired
    private DiverterRepository diverterRepository;

    @Autowired
    private InverterRepository inverterRepository;

    @Autowired
    private SmartInverterAutomationRepository smartInverterAutomationRepository;

    @Autowired
    private NotificationRepository notificationRepository;

    @Autowired
    private MainSunnyConfigurationRepository mainConfigRepository;

    @Autowired
    private DailyRecordRepository dailyRecordRepository;

    @Autowired
    private CustomDashboardDataRepository customDashboardDataRepository;

    /**
     * Built in the constructor rather than injected, so export and import share exactly these
     * settings and no application-wide Jackson configuration applies to them.
     */
    private final ObjectMapper objectMapper;

    public ConfigurationExportImportService() {
        this.objectMapper = new ObjectMapper();
        // Register JavaTimeModule to handle LocalDateTime/LocalDate/LocalTime
        this.objectMapper.registerModule(new JavaTimeModule());
        // Omit null fields when serializing
        this.objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * Export complete configuration to JSON file
     * @param exportFilePath Path where to save the export file
     * @return Path of the created file
     * @throws IOException if file operations fail
     */
    @Transactional(readOnly = true)
    public String exportConfiguration(String exportFilePath) throws IOException {
        // Serialization happens inside this method, so the read-only transaction stays open until
        // the whole file has been written.
        ConfigurationExport export = new ConfigurationExport();
        
        // Export all user data
        export.setMainConfiguration(toList(mainConfigRepository.findAll()));
        export.setDevices(toList(deviceRepository.findAll()));
        export.setDeviceSettings(toList(deviceSettingRepository.findAll()));
        export.setTriggers(toList(triggerRepository.findAll()));
        export.setDiverters(toList(diverterRepository.findAll()));
        export.setInverters(toList(inverterRepository.findAll()));
        export.setSmartInverterAutomations(toList(smartInverterAutomationRepository.findAll()));
        export.setEmailNotifications(toList(notificationRepository.findAll()));
        export.setDailyRecords(toList(dailyRecordRepository.findAll()));
        // Dashboard entries come from the ordered query, so the file lists them by dataOrder; the
        // other lists keep whatever order findAll returns.
        export.setCustomDashboardData(customDashboardDataRepository.findAllByOrderByDataOrder());
        
        // Timestamp and version are informational: importConfiguration reads them into the
        // container but never checks them.
        export.setExportTimestamp(LocalDateTime.now());
        export.setExportVersion("1.0");

        // Write to file
        File file = new File(exportFilePath);
        // The file at the given path is created or overwritten; an IOException from Jackson
        // propagates to the caller.
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(file, export);
        
        // The caller's own path string is returned unchanged, not a resolved absolute path.
        return exportFilePath;
    }

    /**
     * Import configuration from JSON file
     * @param importFilePath Path to the import file
     * @param clearExisting If true, clear existing data before import
     * @throws IOException if file operations fail
     */
    @Transactional
    public void importConfiguration(String importFilePath, boolean clearExisting) throws IOException {
        // The file is parsed before any deletion, so a missing or malformed file throws before
        // stored data is touched.
        File file = new File(importFilePath);
        // A list absent from the file deserializes as null, and its import step then does nothing.
        ConfigurationExport importData = objectMapper.readValue(file, ConfigurationExport.class);

        // With clearExisting false, rows are added on top of the existing ones; triggers,
        // settings, devices, diverters, inverters, automations and notifications get a cleared id
        // and always become new rows.
        if (clearExisting) {
            clearExistingConfiguration();
        }

        // Import in dependency order (base entities first)
        importTriggers(importData.getTriggers());
        // Order matters: triggers are saved before the settings that match them by content,
        // settings before the devices, diverters, automations and notifications that match them by
        // name, and devices and inverters before the diverters and automations that refer to them.
        importDeviceSettings(importData.getDeviceSettings());
        importDevices(importData.getDevices());
        importDiverters(importData.getDiverters());
        importInverters(importData.getInverters());
        importSmartInverterAutomations(importData.getSmartInverterAutomations());
        importEmailNotifications(importData.getEmailNotifications());
        importMainConfiguration(importData.getMainConfiguration());
        // Both remaining steps also receive clearExisting; when it is true, each empties its own
        // table before matching.
        importCustomDashboardData(importData.getCustomDashboardData(), clearExisting);
        importDailyRecords(importData.getDailyRecords(), clearExisting);
    }

    /**
     * Clear all existing user configuration data
     */
    @Transactional
    public void clearExistingConfiguration() {
        // Clear in reverse dependency order
        smartInverterAutomationRepository.deleteAll();
        notificationRepository.deleteAll();
        diverterRepository.deleteAll();
        deviceRepository.deleteAll();
        deviceSettingRepository.deleteAll();
        triggerRepository.deleteAll();
        inverterRepository.deleteAll();
        mainConfigRepository.deleteAll();
        // Called from importConfiguration only when clearExisting is true; dashboard entries and
        // daily records are emptied here along with the configuration tables.
        customDashboardDataRepository.deleteAll();
        dailyRecordRepository.deleteAll();
    }

    /**
     * Triggers get no matching: each one becomes a new row, which importDeviceSettings then
     * searches by content.
     */
    private void importTriggers(List<Trigger> triggers) {
        if (triggers != null) {
            triggers.forEach(trigger -> trigger.setId(null)); // Reset IDs for import
            triggerRepository.saveAll(triggers);
        }
    }

    /**
     * Each setting becomes a new row, but its nested triggers are pointed at stored ones. For each
     * nested trigger all stored triggers are reloaded, and the first with equal name, data key and
     * data value lends its id; a nested trigger with no match keeps the id read from the file.
     * Example: a nested trigger named A with key k and value 5 takes id 12 if stored trigger 12
     * has those three values.
     */
    private void importDeviceSettings(List<DeviceSetting> deviceSettings) {
        if (deviceSettings != null) {
            deviceSettings.forEach(setting -> {
                setting.setId(null); // Reset ID for import
                // Re-link triggers if they exist - find by matching content
                if (setting.getTriggers() != null) {
                    setting.getTriggers().forEach(trigger -> {
                        // Try to find existing trigger with matching content
                        List<Trigger> existingTriggers = toList(triggerRepository.findAll());
                        existingTriggers.stream()
                            .filter(t -> t.getTriggerName().equals(trigger.getTriggerName()) &&
                                       t.getInfoDataKey().equals(trigger.getInfoDataKey()) &&
                                       t.getInfoDataValue() == trigger.getInfoDataValue())
                            .findFirst()
                            .ifPresent(existingTrigger -> trigger.setId(existingTrigger.getId()));
                    });
                }
            });
            deviceSettingRepository.saveAll(deviceSettings);
        }
    }

    /**
     * Each device becomes a new row whose status points back to it. Nested settings are matched
     * only by name against all stored settings, with the first match winning, so two stored
     * settings sharing a name both resolve to the one findAll returns first.
     */
    private void importDevices(List<Device> devices) {
        if (devices != null) {
            devices.forEach(device -> {
                device.setId(null); // Reset ID for import
                // Ensure DeviceStatus is properly linked
                if (device.getDeviceStatus() != null) {
                    // The status id is cleared so the status is saved as a new row, and its
                    // back-reference is set to the imported device object, whose own id is also
                    // null at this point.
                    device.getDeviceStatus().setId(null);
                    device.getDeviceStatus().setDevice(device);
                } else {
                    // Create default DeviceStatus if none exists in export
                    DeviceStatus defaultStatus = new DeviceStatus();
                    // The fallback status starts switched off, with zero consumption, temperature
                    // and runtimes and no manual override, and records the import moment as its
                    // last state change.
                    defaultStatus.setCurrentState(DeviceStatus.OperationStatus.OFF);
                    defaultStatus.setCurrentConsumption(0.0f);
                    defaultStatus.setTotalConsumption(0.0f);
                    defaultStatus.setTodayConsumption(0.0f);
                    defaultStatus.setTemperature(0.0f);
                    defaultStatus.setLastDayTotalConsumption(0.0f);
                    defaultStatus.setTodayRuntime(0L);
                    defaultStatus.setCurrentRuntime(0L);
                    defaultStatus.setManualOverride(false);
                    defaultStatus.setLastStateChange(LocalDateTime.now());
                    defaultStatus.setDevice(device);
                    device.setDeviceStatus(defaultStatus);
                }
                // Re-link device settings if they exist
                if (device.getDeviceSettings() != null) {
                    device.getDeviceSettings().forEach(setting -> {
                        List<DeviceSetting> existingSettings = toList(deviceSettingRepository.findAll());
                        existingSettings.stream()
                            .filter(s -> s.getDeviceSettingName().equals(setting.getDeviceSettingName()))
                            .findFirst()
                            .ifPresent(existingSetting -> setting.setId(existingSetting.getId()));
                    });
                }
            });
            deviceRepository.saveAll(devices);
        }
    }

    /**
     * Diverters become new rows. Unlike the other relinking, the diverter device is replaced by
     * the stored Device object with the same name rather than just given its id; if no stored
     * device has that name, the deserialized device is kept as it is.
     */
    private void importDiverters(List<Diverter> diverters) {
        if (diverters != null) {
            diverters.forEach(diverter -> {
                diverter.setId(null); // Reset ID for import
                // Re-link diverter device
                if (diverter.getDiverterDevice() != null) {
                    List<Device> existingDevices = toList(deviceRepository.findAll());
                    existingDevices.stream()
                        .filter(d -> d.getDeviceName().equals(diverter.getDiverterDevice().getDeviceName()))
                        .findFirst()
                        .ifPresent(existingDevice -> diverter.setDiverterDevice(existingDevice));
                }
                // Re-link device settings (Set<DeviceSetting>)
                relinkDeviceSettings(diverter.getDeviceSettings());
                // Both setting sets, the normal one and the hard one, are matched by name through
                // relinkDeviceSettings.
                relinkDeviceSettings(diverter.getDeviceSettingsHard());
            });
            diverterRepository.saveAll(diverters);
        }
    }

    /**
     * Inverters are not matched to stored ones: each one and its connection details become new
     * rows, which importSmartInverterAutomations later finds by name and serial number.
     */
    private void importInverters(List<Inverter> inverters) {
        if (inverters != null) {
            inverters.forEach(inverter -> {
                inverter.setId(null); // Reset ID for import
                // Reset ConnectionDetails ID so it is saved as new
                if (inverter.getConnectionDetails() != null) {
                    inverter.getConnectionDetails().setId(null);
                }
            });
            inverterRepository.saveAll(inverters);
        }
    }

    /**
     * Each automation becomes a new row; each of its applied inverters takes the id of the first
     * stored inverter with an equal name and serial number.
     */
    private void importSmartInverterAutomations(List<SmartInverterAutomation> automations) {
        if (automations != null) {
            automations.forEach(automation -> {
                automation.setId(null); // Reset ID for import
                // Re-link inverters
                if (automation.getInvertersApplied() != null) {
                    automation.getInvertersApplied().forEach(inverter -> {
                        List<Inverter> existingInverters = toList(inverterRepository.findAll());
                        existingInverters.stream()
                            .filter(i -> i.getInverterName().equals(inverter.getInverterName()) && 
                                       i.getInverterSerialNumber().equals(inverter.getInverterSerialNumber()))
                            .findFirst()
                            .ifPresent(existingInverter -> inverter.setId(existingInverter.getId()));
                    });
                }
                // Ensure all time fields have values
                if (automation.getChargeStartTime() == null) {
                    // A missing window defaults to the whole day, from 00:00 to 23:59, for
                    // charging, export limiting and forced discharging alike.
                    automation.setChargeStartTime(LocalTime.of(0, 0));
                }
                if (automation.getChargeEndTime() == null) {
                    automation.setChargeEndTime(LocalTime.of(23, 59));
                }
                if (automation.getExportLimitStartTime() == null) {
                    automation.setExportLimitStartTime(LocalTime.of(0, 0));
                }
                if (automation.getExportLimitEndTime() == null) {
                    automation.setExportLimitEndTime(LocalTime.of(23, 59));
                }
                if (automation.getForceDischargeStartTime() == null) {
                    automation.setForceDischargeStartTime(LocalTime.of(0, 0));
                }
                if (automation.getForceDischargeEndTime() == null) {
                    automation.setForceDischargeEndTime(LocalTime.of(23, 59));
                }
                // Re-link automation conditions
                relinkDeviceSettings(automation.getAutomationConditions());
            });
            smartInverterAutomationRepository.saveAll(automations);
        }
    }

    /**
     * Notifications become new rows whose condition settings are matched to stored settings by
     * name.
     */
    private void importEmailNotifications(List<EmailNotification> notifications) {
        if (notifications != null) {
            notifications.forEach(notification -> {
                notification.setId(null); // Reset ID for import
                // Re-link notification conditions
                relinkDeviceSettings(notification.getNotificationConditions());
            });
            notificationRepository.saveAll(notifications);
        }
    }

    private void importMainConfiguration(List<MainSunnyConfiguration> configurations) {
        if (configurations != null) {
            // Settings are read and written by key, so an imported setting takes the id of the
            // stored setting of the same key and replaces it; a key not stored yet becomes a new row.
            configurations.forEach(config -> {
                // Example: a file setting with key K and id 3, where the stored row of key K has
                // id 9, is saved with id 9; if no stored row has key K, the id becomes null and a
                // row is inserted.
                MainSunnyConfiguration stored = mainConfigRepository.findBySettingKey(config.getSettingKey());
                config.setId(stored == null ? null : stored.getId());
            });
            mainConfigRepository.saveAll(configurations);
        }
    }

    /**
     * Entries are matched on name and info data key together, using null-aware equality. The
     * stored list is loaded once before the loop, so entries saved during the loop are not in it:
     * two file entries with the same name and key both take the stored id if one exists, or both
     * become new rows if none does.
     */
    private void importCustomDashboardData(List<CustomDashboardData> dashboardData, boolean clearExisting) {
        if (dashboardData == null) return;
        
        if (clearExisting) {
            customDashboardDataRepository.deleteAll();
        }
        
        List<CustomDashboardData> existing = customDashboardDataRepository.findAllByOrderByDataOrder();
        
        for (CustomDashboardData item : dashboardData) {
            item.setId(null); // Always reset ID for import
            
            // Try to find existing by unique fields to prevent duplicates
            CustomDashboardData match = existing.stream()
                    .filter(e -> safeEquals(e.getDataName(), item.getDataName()) && 
                               safeEquals(e.getDataInfoDataKey(), item.getDataInfoDataKey()))
                    .findFirst()
                    .orElse(null);
            
            if (match != null) {
                item.setId(match.getId());
            }
            
            customDashboardDataRepository.save(item);
        }
    }

    /**
     * Records are matched by date, one stored record per date lookup; a record whose date is null
     * skips the lookup and is handled like an unmatched one.
     */
    private void importDailyRecords(List<DailyRecord> records, boolean clearExisting) {
        if (records == null) return;
        
        if (clearExisting) {
            dailyRecordRepository.deleteAll();
        }
        
        // Update existing records by date if found, otherwise create new ones
        for (DailyRecord record : records) {
            // Check if a record for this date already exists
            DailyRecord existing = null;
            if (record.getDate() != null) {
                existing = dailyRecordRepository.findByDate(record.getDate());
            }

            if (existing != null) {
                record.setId(existing.getId());
            } else {
                record.setId(0L); // Ensure new ID is assigned
            }
            
            dailyRecordRepository.save(record);
        }
    }

    /**
     * Null-aware string equality: two nulls are equal, one null against a value is not. Example:
     * (null, null) gives true, while (null, "x") and ("x", null) give false.
     */
    private boolean safeEquals(String a, String b) {
        if (a == null) return b == null;
        return a.equals(b);
    }

    /**
     * Shared by diverters, automations and notifications. For each setting in the set all stored
     * settings are reloaded, and the first with the same name lends its id; unmatched settings
     * keep the id read from the file.
     */
    private void relinkDeviceSettings(Set<DeviceSetting> deviceSettings) {
        if (deviceSettings != null) {
            deviceSettings.forEach(setting -> {
                List<DeviceSetting> existingSettings = toList(deviceSettingRepository.findAll());
                existingSettings.stream()
                    .filter(s -> s.getDeviceSettingName().equals(setting.getDeviceSettingName()))
                    .findFirst()
                    .ifPresent(existingSetting -> setting.setId(existingSetting.getId()));
            });
        }
    }

    /**
     * Copies a repository Iterable into a List sequentially, in iteration order; an empty Iterable
     * gives an empty list.
     */
    private <T> List<T> toList(Iterable<T> iterable) {
        return StreamSupport.stream(iterable.spliterator(), false)
                .collect(Collectors.toList());
    }

    /**
     * Container class for all configuration export data
     */
    @Data
    public static class ConfigurationExport {
        private String exportVersion;
        private LocalDateTime exportTimestamp;
        private List<MainSunnyConfiguration> mainConfiguration;
        private List<Device> devices;
        private List<DeviceSetting> deviceSettings;
        private List<Trigger> triggers;
        private List<Diverter> diverters;
        private List<Inverter> inverters;
        private List<SmartInverterAutomation> smartInverterAutomations;
        private List<EmailNotification> emailNotifications;
        private List<DailyRecord> dailyRecords;
        private List<CustomDashboardData> customDashboardData;
    }
}
