package cz.ralvebex.sunny.services.smartinverterautomations;

import cz.ralvebex.sunny.config.InverterMap;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.invertermaps.InverterMappingConfigurationFactory;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.automation.InverterCloudController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each context.getBean call its own instance, so each inverter gets its own
 * fields, including the workmode remembered between starting and stopping discharge.
 */
@Service
@Scope("prototype")
public class InverterWriteServiceAPI implements InverterWriteServiceInterface {

	private static final Logger log = LoggerFactory.getLogger(InverterWriteServiceAPI.class);

	private Inverter inverter;
	/**
	 * Stays null until setInverter has loaded a mapping. If loading throws before the map is
	 * built, the lookups in the write methods run against null or a stale map, and the catch
	 * blocks report failure.
	 */
	private HashMap<String, InverterMap> inverterMap;
	private final InverterMappingConfigurationFactory inverterMappingConfigurationFactory;
	private final InfoDataManagerService infoDataManagerService;
	private final InverterCloudController inverterCloudController;
	/**
	 * Written only by startBatteryDischarging and read by stopBatteryDischarging. Until a
	 * discharge has started it holds 0, so a stop before any start writes "0" to the work mode
	 * register.
	 */
	private int inverterWorkmodeWhenDischargingStarted;

	@Autowired
	public InverterWriteServiceAPI(InverterMappingConfigurationFactory inverterMappingConfigurationFactory,
			InfoDataManagerService infoDataManagerService, InverterCloudController inverterCloudController) {
		this.infoDataManagerService = infoDataManagerService;
		this.inverter = null;
		this.inverterMappingConfigurationFactory = inverterMappingConfigurationFactory;
		this.inverterCloudController = inverterCloudController;
	}

	/**
	 * Start battery charging
	 *
	 * @return true if charging was started successfully
	 */
	@Override
	public boolean startBatteryCharging() {
		if (inverter == null) {
			log.error("Cannot start battery charging: inverter is null");
			return false;
		}

		log.info("Starting battery charging for inverter: {}", inverter.getInverterName());

		try {
			// Get register addresses for needed operations
			int gridChargeEnabledRegisterAddress = InverterMap.getRegisterAddressOrDefault(this.inverterMap,
					"grid_charge_enabled");
			int gridChargeToRegisterAddress = InverterMap.getRegisterAddressOrDefault(this.inverterMap,
					"charge_battery_to");
			int gridChargePeriodStartRegisterAddress = InverterMap.getRegisterAddressOrDefault(this.inverterMap,
					"charge_period_start");
			int gridChargePeriodEndRegisterAddress = InverterMap.getRegisterAddressOrDefault(this.inverterMap,
					"charge_period_end");

			log.info("Register addresses - gridChargeEnabled: {}, chargeTo: {}, periodStart: {}, periodEnd: {}", 
					gridChargeEnabledRegisterAddress, gridChargeToRegisterAddress, 
					gridChargePeriodStartRegisterAddress, gridChargePeriodEndRegisterAddress);

			// Check if we have all required register addresses, otherwise return false
			if (gridChargeEnabledRegisterAddress == -1 || gridChargeToRegisterAddress == -1 ||
					gridChargePeriodStartRegisterAddress == -1 || gridChargePeriodEndRegisterAddress == -1) {
				log.error("Cannot start battery charging: missing required register addresses for inverter {}. " +
						"gridChargeEnabled={}, chargeTo={}, periodStart={}, periodEnd={}", 
						inverter.getInverterName(), gridChargeEnabledRegisterAddress, 
						gridChargeToRegisterAddress, gridChargePeriodStartRegisterAddress, 
						gridChargePeriodEndRegisterAddress);
				return false;
			}

			// Wake up inverter before charging
			log.info("Waking up inverter before charging");
			// Wake-up runs before the unlock and the writes so that a sleeping inverter accepts
			// them. It swallows its own errors, so charging goes ahead even if the wake-up fails.
			this.wakeUpInverter();

			// Unlock inverter before charging
			log.info("Unlocking inverter {}", inverter.getInverterName());
			this.inverterCloudController.unlockInverter(this.inverter);

			// Fixed values for the grid charge enable flag and the charge period registers
			final String GRID_CHARGE_ENABLED_VALUE = "1";
			final String CHARGE_PERIOD_START_VALUE = "1";
			final String CHARGE_PERIOD_END_VALUE = "5947";

			log.info("Sending charging settings - chargeLimit: {}, periodStart: {}, periodEnd: {}", 
					inverter.getChargeLimit(), CHARGE_PERIOD_START_VALUE, CHARGE_PERIOD_END_VALUE);

			// Set up battery charging using the cloud controller
			// Every write is sent; the method fails if any of them was not accepted.
			boolean success = this.inverterCloudController.sendInverterSettings(gridChargeEnabledRegisterAddress, GRID_CHARGE_ENABLED_VALUE,true, this.inverter)
					& this.inverterCloudController.sendInverterSettings(gridChargeToRegisterAddress, String.valueOf(inverter.getChargeLimit()),true, this.inverter)
					& this.inverterCloudController.sendInverterSettings(gridChargePeriodStartRegisterAddress, CHARGE_PERIOD_START_VALUE,true, this.inverter)
					& this.inverterCloudController.sendInverterSettings(gridChargePeriodEndRegisterAddress, CHARGE_PERIOD_END_VALUE,true, this.inverter);

			if (!success) {
				log.error("Failed to send charging settings for inverter {}", inverter.getInverterName());
				return false;
			}

			log.info("Successfully started battery charging for inverter {}", inverter.getInverterName());
			return true;
		} catch (Exception e) {
			log.error("Exception occurred while starting battery charging for inverter {}: {}", 
					inverter.getInverterName(), e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Start battery discharging
	 *
	 * @return true if discharging was started successfully
	 */
	@Override
	public boolean startBatteryDischarging() {
		if (inverter == null) {
			log.error("Cannot start battery discharging: inverter is null");
			return false;
		}

		log.info("Starting battery discharging for inverter: {}", inverter.getInverterName());

		try {
			// Get current workmode needed to switch back to it when discharging is stopped
			String workmodeStr = infoDataManagerService.getInfoDataForInverter(inverter, "inverter_workmode").getDataValue();
			log.info("Current inverter workmode: {}", workmodeStr);
			
			if (workmodeStr == null) {
				log.error("inverter_workmode key not found in infoDataManagerService");
				throw new IllegalStateException("inverter_workmode key not found in infoDataManagerService");
			}

			// Parse the workmode with proper error handling
			try {
				// Parsed through double so stored values like "1.0" are accepted. Any fraction is
				// truncated, so "2.7" becomes 2. Manual mode (3) is what a discharge already
				// started has set, so it keeps the mode remembered then.
				int workmode = (int) Double.parseDouble(workmodeStr);
				if (workmode != 3) {
					this.inverterWorkmodeWhenDischargingStarted = workmode;
				}
				log.info("Parsed workmode value: {}", inverterWorkmodeWhenDischargingStarted);
			} catch (NumberFormatException e) {
				log.error("Invalid inverter_workmode value: {}", workmodeStr, e);
				throw new IllegalArgumentException("Invalid inverter_workmode value: " + workmodeStr, e);
			}

			// Get register addresses for needed operations
			int workModeRegisterAddress = InverterMap.getRegisterAddressOrDefault(this.inverterMap, "work_mode");
			int manualModeSettingsRegisterAddress = InverterMap.getRegisterAddressOrDefault(this.inverterMap, "manual_mode_settings");

			log.info("Register addresses - workMode: {}, manualModeSettings: {}", workModeRegisterAddress, manualModeSettingsRegisterAddress);

			// Check if we have all required register addresses, otherwise return false
			if (workModeRegisterAddress == -1 || manualModeSettingsRegisterAddress == -1) {
				log.error("Cannot start battery discharging: missing required register addresses for inverter {}. " +
						"workMode={}, manualModeSettings={}", 
						inverter.getInverterName(), workModeRegisterAddress, manualModeSettingsRegisterAddress);
				return false;
			}

			// Wake up inverter before discharging
			log.info("Waking up inverter before discharging");
			this.wakeUpInverter();

			final String MANUAL_MODE = "3";
			final String DISCHARGE = "2";

			log.info("Sending discharging settings - manualMode: {}, discharge: {}", MANUAL_MODE, DISCHARGE);

			// Set up battery discharging using the cloud controller
			boolean success = this.inverterCloudController.sendInverterSettings(workModeRegisterAddress, MANUAL_MODE,true, this.inverter)
					& this.inverterCloudController.sendInverterSettings(manualModeSettingsRegisterAddress, DISCHARGE,true, this.inverter);

			if (!success) {
				log.error("Failed to send discharging settings for inverter {}", inverter.getInverterName());
				return false;
			}

			log.info("Successfully started battery discharging for inverter {}", inverter.getInverterName());
			return true;
		} catch (Exception e) {
			log.error("Exception occurred while starting battery discharging for inverter {}: {}", 
					inverter.getInverterName(), e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Stop battery discharging
	 *
	 * @return true if discharging was stopped successfully
	 */
	@Override
	public boolean stopBatteryDischarging() {
		if (inverter == null) {
			log.error("Cannot stop battery discharging: inverter is null");
			return false;
		}

		log.info("Stopping battery discharging for inverter: {}", inverter.getInverterName());

		try {
			// Get register addresses for needed operations
			int workModeRegisterAddress = InverterMap.getRegisterAddressOrDefault(this.inverterMap, "work_mode");
			int manualModeSettingsRegisterAddress = InverterMap.getRegisterAddressOrDefault(this.inverterMap, "manual_mode_settings");

			log.info("Register addresses - workMode: {}, manualModeSettings: {}", workModeRegisterAddress, manualModeSettingsRegisterAddress);

			// Check if we have all required register addresses, otherwise return false
			if (workModeRegisterAddress == -1 || manualModeSettingsRegisterAddress == -1) {
				log.error("Cannot stop battery discharging: missing required register addresses for inverter {}. " +
						"workMode={}, manualModeSettings={}", 
						inverter.getInverterName(), workModeRegisterAddress, manualModeSettingsRegisterAddress);
				return false;
			}

			// Wake up inverter before stopping discharge
			log.info("Waking up inverter before stopping discharge");
			this.wakeUpInverter();

			final String STOP_CHARGE_DISCHARGE_VALUE = "3";

			log.info("Restoring previous workmode: {} and setting manual mode to: {}", 
					inverterWorkmodeWhenDischargingStarted, STOP_CHARGE_DISCHARGE_VALUE);

			// Restore the previous workmode using the cloud controller
			boolean success = this.inverterCloudController.sendInverterSettings(workModeRegisterAddress, String.valueOf(inverterWorkmodeWhenDischargingStarted),true, this.inverter)
					& this.inverterCloudController.sendInverterSettings(manualModeSettingsRegisterAddress, STOP_CHARGE_DISCHARGE_VALUE,true, this.inverter);

			if (!success) {
				log.error("Failed to send stop discharging settings for inverter {}", inverter.getInverterName());
				return false;
			}

			log.info("Successfully stopped battery discharging for inverter {}", inverter.getInverterName());
			return true;
		} catch (Exception e) {
			log.error("Exception occurred while stopping battery discharging for inverter {}: {}", 
					inverter.getInverterName(), e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Set export limit
	 *
	 * @param limitWatts Export limit in watts
	 * @return true if export limit was set successfully
	 */
	@Override
	public boolean setExportLimit(int limitWatts) {
		if (inverter == null) {
			log.error("Cannot set export limit: inverter is null");
			return false;
		}

		log.info("Setting export limit to {} watts for inverter: {}", limitWatts, inverter.getInverterName());

		try {
			// Get user export limit register address
			int userExportLimitRegisterAddress = InverterMap.getRegisterAddressOrDefault(this.inverterMap, "user_export_limit");

			log.info("Register address - userExportLimit: {}", userExportLimitRegisterAddress);

			// Check if we have the required register address, otherwise return false
			if (userExportLimitRegisterAddress == -1) {
				log.error("Cannot set export limit: missing required register address 'user_export_limit' for inverter {}", 
						inverter.getInverterName());
				return false;
			}

			double modifier = InverterMap.getModifierOrDefault(this.inverterMap, "user_export_limit");
			// Scales by the register's modifier and truncates toward zero. For example, 5000 W
			// with modifier 0.1 gives 500, and 333 W with modifier 0.1 gives 33.
			int finalLimitWatts = (int) (limitWatts * modifier);
			log.info("Setting export limit - original: {} watts, modifier: {}, final: {} watts", 
					limitWatts, modifier, finalLimitWatts);

			// Wake up inverter before setting export limit
			log.info("Waking up inverter before setting export limit");
			this.wakeUpInverter();

			// Unlock inverter before setting export limit
			log.info("Unlocking inverter {}", inverter.getInverterName());
			this.inverterCloudController.unlockInverter(this.inverter);

			// Set export limit using the cloud controller
			boolean success = this.inverterCloudController.sendInverterSettings(userExportLimitRegisterAddress, String.valueOf(finalLimitWatts),true, this.inverter);

			if (!success) {
				log.error("Failed to send export limit settings for inverter {}", inverter.getInverterName());
				return false;
			}

			log.info("Successfully set export limit to {} watts for inverter {}", finalLimitWatts, inverter.getInverterName());
			return true;
		} catch (Exception e) {
			log.error("Exception occurred while setting export limit for inverter {}: {}", 
					inverter.getInverterName(), e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Stop battery charging
	 *
	 * @return true if charging was stopped successfully
	 */
	@Override
	public boolean stopBatteryCharging() {
		if (inverter == null) {
			log.error("Cannot stop battery charging: inverter is null");
			return false;
		}

		log.info("Stopping battery charging for inverter: {}", inverter.getInverterName());

		try {
			// Get register addresses for needed operations
			int gridChargeEnabledRegisterAddress = InverterMap.getRegisterAddressOrDefault(this.inverterMap, "grid_charge_enabled");
			int gridChargePeriodStartRegisterAddress = InverterMap.getRegisterAddressOrDefault(this.inverterMap, "charge_period_start");
			int gridChargePeriodEndRegisterAddress = InverterMap.getRegisterAddressOrDefault(this.inverterMap, "charge_period_end");

			log.info("Register addresses - gridChargeEnabled: {}, periodStart: {}, periodEnd: {}", 
					gridChargeEnabledRegisterAddress, gridChargePeriodStartRegisterAddress, gridChargePeriodEndRegisterAddress);

			// Check if we have all required register addresses, otherwise return false
			if (gridChargeEnabledRegisterAddress == -1 || gridChargePeriodStartRegisterAddress == -1 || gridChargePeriodEndRegisterAddress == -1) {
				log.error("Cannot stop battery charging: missing required register addresses for inverter {}. " +
						"gridChargeEnabled={}, periodStart={}, periodEnd={}", 
						inverter.getInverterName(), gridChargeEnabledRegisterAddress, 
						gridChargePeriodStartRegisterAddress, gridChargePeriodEndRegisterAddress);
				return false;
			}

			// Wake up inverter before stopping charge
			log.info("Waking up inverter before stopping charge");
			this.wakeUpInverter();

			log.info("Disabling grid charge and resetting charge periods");

			// Turn off grid charging and reset the charge period registers
			boolean success = this.inverterCloudController.sendInverterSettings(gridChargeEnabledRegisterAddress, "0", true, this.inverter)
					& this.inverterCloudController.sendInverterSettings(gridChargePeriodStartRegisterAddress, "0", true, this.inverter)
					& this.inverterCloudController.sendInverterSettings(gridChargePeriodEndRegisterAddress, "0", true, this.inverter);

			if (!success) {
				log.error("Failed to send stop charging settings for inverter {}", inverter.getInverterName());
				return false;
			}

			log.info("Successfully stopped battery charging for inverter {}", inverter.getInverterName());
			return true;
		} catch (Exception e) {
			log.error("Exception occurred while stopping battery charging for inverter {}: {}", 
					inverter.getInverterName(), e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Reset battery control to normal state
	 *
	 * @return true if battery was reset successfully
	 */
	@Override
	public boolean resetBatteryControl() {
		// Reset battery control to normal state
		boolean stoppedCharging = this.stopBatteryCharging();
		boolean stoppedDischarging = this.stopBatteryDischarging();

		// Return true only if both operations were successful
		return stoppedCharging && stoppedDischarging;
	}

	/**
	 * Wake up inverter by sending a signal
	 * This method is called to wake up the inverter before sending control signals
	 */
	public void wakeUpInverter() {
		if (inverter == null) {
			log.warn("Cannot wake up inverter: inverter is null");
			return;
		}

		log.info("Checking if inverter {} needs to be woken up", inverter.getInverterName());

		try {
			// Get inverter run mode using infoDataManagerService
			String runmodeStr = this.infoDataManagerService.getInfoDataForInverter(
					inverter, "solax_inverter_runmode").getDataValue();
			log.info("Current inverter runmode: {}", runmodeStr);

			// A null or non-numeric runmode throws here, and the catch below logs it and skips the
			// wake-up.
			int runmode = (int) Double.parseDouble(runmodeStr);

			// Only wake up if runmode is 9 (Inverter Sleeping Mode)
			if (runmode != 9) {
				log.info("Inverter is already awake (runmode: {}), skipping wake up", runmode);
				return;
			}

			log.info("Inverter {} is in sleep mode (runmode: 9), attempting to wake up", inverter.getInverterName());

			// Get system on register address
			final int wakeUpRegisterAddress = InverterMap.getRegisterAddressOrDefault(this.inverterMap, "system_on");
			log.info("Wake up register address: {}", wakeUpRegisterAddress);

			// Check if we have the required register address, otherwise return
			if (wakeUpRegisterAddress == -1) {
				log.error("Cannot wake up inverter: missing required register address 'system_on' for inverter {}", 
						inverter.getInverterName());
				return;
			}

			final String wakeUpCommand = "1";

			// Send wake up command
			this.inverterCloudController.sendInverterSettings(wakeUpRegisterAddress, wakeUpCommand, true, inverter);
			log.info("Successfully sent wake up command to inverter {}", inverter.getInverterName());

		} catch (Exception e) {
			log.error("Exception occurred while waking up inverter {}: {}", 
					inverter.getInverterName(), e.getMessage(), e);
		}
	}

	/**
	 * Set the inverter for this service
	 *
	 * @param inverter The inverter to use
	 */
	@Override
	public void setInverter(Inverter inverter) {
		log.info("Setting inverter: {}", inverter != null ? inverter.getInverterName() : "null");
		this.inverter = inverter;

		if (inverter == null) {
			log.warn("Inverter set to null");
			return;
		}

		try {
			log.info("Loading inverter mapping configuration for serial: {}", inverter.getInverterSerialNumber());
			// The mapping is always loaded for LocalAPI, even when the inverter's connection
			// details are Cloud.
			Map<String, ArrayList<String>> apiMapperString = this.inverterMappingConfigurationFactory
					.getInverterWriteConfig(inverter.getInverterSerialNumber(), Inverter.CommunicationType.LocalAPI)
					.getInverterMap();

			this.inverterMap = new HashMap<>();
			int successCount = 0;
			int failCount = 0;

			for (Map.Entry<String, ArrayList<String>> entry : apiMapperString.entrySet()) {
				try {
					String key = entry.getKey();
					// Each entry must list, in order: register address, modifier, two strings, and
					// an int. A short list or an unparsable number skips only that key.
					InverterMap inverterMapValue = new InverterMap(Integer.parseInt(entry.getValue().get(0)),
							Float.parseFloat(entry.getValue().get(1)),
							entry.getValue().get(2),
							entry.getValue().get(3),
							Integer.parseInt(entry.getValue().get(4)));
					this.inverterMap.put(key, inverterMapValue);
					successCount++;
				} catch (Exception e) {
					failCount++;
					log.warn("Failed to parse inverter map entry for key '{}': {}", 
							entry.getKey(), e.getMessage());
				}
			}

			log.info("Loaded inverter mapping configuration: {} successful, {} failed entries", 
					successCount, failCount);
			log.info("Available register mappings: {}", this.inverterMap.keySet());
		} catch (Exception e) {
			log.error("Exception occurred while setting inverter mapping configuration for {}: {}", 
					inverter.getInverterName(), e.getMessage(), e);
		}
	}
}
