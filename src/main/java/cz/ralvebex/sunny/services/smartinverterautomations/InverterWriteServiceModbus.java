/*
 * Drives battery charging, discharging, stopping and export limits on one inverter by writing
 * Modbus holding registers. setInverter must run first: it loads the register map for the
 * inverter, gets the Modbus client and caches the unlock and on/off addresses that the write paths
 * use. Each command first tries to wake the inverter from run mode 9, then unlocks it, then
 * writes. The command methods and the five-second repeat share the instance lock. A successful
 * start sets a charging or discharging flag, which the scheduled task reads to resend the same
 * command until a stop clears both flags.
 */
package cz.ralvebex.sunny.services.smartinverterautomations;

import cz.ralvebex.sunny.config.InverterMap;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.invertermaps.InverterMappingConfigurationFactory;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.modbus.ModbusServiceFactory;
import cz.ralvebex.sunny.services.modbus.ModbusServiceInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InverterWriteServiceModbus implements InverterWriteServiceInterface {
    private static final Logger log = LoggerFactory.getLogger(InverterWriteServiceModbus.class);
    private Inverter inverter;
    /**
     * Register map keyed by names such as modbus_power_control. It is null until setInverter loads
     * it, and it keeps its earlier value if fetching the write config throws.
     */
    private HashMap<String, InverterMap> inverterMap;
    private final InverterMappingConfigurationFactory inverterMappingConfigurationFactory;
    private final ModbusServiceFactory modbusServiceFactory;
    private ModbusServiceInterface modbusService;
    private final InfoDataManagerService infoDataManagerService;

    /**
     * These hold whatever getRegisterAddressOrDefault returned for unlock and system_on_off when
     * setInverter ran. The rest of the code treats -1 as a missing address.
     */
    private int unlockRegisterAddress;
    private int systemOnOffRegisterAddress;

    /**
     * Set only after a successful start write and cleared by every stop. A start clears the other
     * flag, so at most one is true, and repeatCommand reads them to resend the active command.
     */
    private boolean isCharging = false;
    private boolean isDischarging = false;

    /**
     * Length of the power control block written from modbus_power_control. prepareModbusData fills
     * indices 0 to 12, and the stop path writes this many zeros.
     */
    private static final int COMMAND_REGISTER_COUNT = 13;
    /**
     * Written to the unlock register first; the master value is tried only when that write fails.
     */
    private static final int SOLAX_INVERTER_UNLOCK_VALUE = 2014;
    private static final int SOLAX_INVERTER_UNLOCK_VALUE_MASTER = 6868;

    public InverterWriteServiceModbus(InverterMappingConfigurationFactory inverterMappingConfigurationFactory,
                                      ModbusServiceFactory modbusServiceFactory,
                                      InfoDataManagerService infoDataManagerService) {
        this.inverterMappingConfigurationFactory = inverterMappingConfigurationFactory;
        this.modbusServiceFactory = modbusServiceFactory;
        this.infoDataManagerService = infoDataManagerService;
    }

    @Override
    public synchronized boolean startBatteryCharging() {

        // If any of the eight checked keys is missing, the method returns before waking or
        // unlocking, so nothing is written.
        if (isAnyChargeRegisterAddressMissing()) {
            log.error("Missing required register addresses for charging.");
            return false;
        }

        //mandatory values for charging
        int powerControlMode = 3; //control both idle and charge
        int targetSetType = 1; // types: soc, voltage
        int timeOfDuration = 60; // in seconds
        // The charge limit is read from the inverter on every call, so a scheduled resend picks up
        // a changed limit.
        int targetSoc = inverter.getChargeLimit(); // in percentage
        int targetActivePower = 0; // in watts (0 = idle)
        // Charging passes 0 as active power and 10000 as battery power, so words 2 and 3 are 0 and
        // 0, and words 10 and 11 are 10000 and 0.
        int[] modbusData = prepareModbusData(powerControlMode, targetSetType, targetActivePower, timeOfDuration, targetSoc, 10000);

        // Wake and unlock swallow their own failures, so the block write is still attempted after
        // a failed unlock, and only the block write's result decides the return value.
        wakeUpInverter();
        unlockInverter();

        int startAddress = InverterMap.getRegisterAddressOrDefault(inverterMap, "modbus_power_control");
        boolean result = modbusService.writeMultipleRegisters(
                startAddress,
                modbusData,
                false, // not test mode
                3 // max retries
        );

        // Flags change only on success. A failed first start leaves repeatCommand idle, while a
        // failed resend keeps the old flag and tries again five seconds later.
        if (result) {
            isCharging = true;
            isDischarging = false;
        }

        return result;
    }

    @Override
    public synchronized boolean startBatteryDischarging() {
        if (isAnyChargeRegisterAddressMissing()) {
            log.error("Missing required register addresses for discharging.");
            return false;
        }

        //mandatory values for discharging
        int powerControlMode = 1; //control both idle and discharge
        int targetSetType = 1; // types: soc, voltage
        int timeOfDuration = 60; // in seconds
        int targetSoc = 0; // in percentage
        int targetActivePower = -10000; // in watts (negative value for discharging)
        // Discharge trace: -10000 gives 55536 in word 2 and, after the sign-extending shift, 65535
        // in word 3, which together form the 32-bit two's complement value. The battery power
        // words are 0.
        int[] modbusData = prepareModbusData(powerControlMode, targetSetType, targetActivePower, timeOfDuration, targetSoc, 0);

        wakeUpInverter();
        unlockInverter();


        int startAddress = InverterMap.getRegisterAddressOrDefault(inverterMap, "modbus_power_control");
        boolean result = modbusService.writeMultipleRegisters(
                startAddress,
                modbusData,
                false, // not test mode
                3 // max retries
        );

        if (result) {
            isDischarging = true;
            isCharging = false;
        }

        return result;
    }

    @Override
    public synchronized boolean stopBatteryDischarging() {
        return stopBatteryCommand("discharging");
    }

    @Override
    public synchronized boolean stopBatteryCharging() {
        return stopBatteryCommand("charging");
    }

    @Override
    public synchronized boolean resetBatteryControl() {
        return stopBatteryCommand("remote battery control");
    }

    /**
     * Shared by the three stop methods. Unlike the start paths, it requires only the
     * modbus_power_control address.
     */
    private boolean stopBatteryCommand(String commandName) {
        // without the power control register it is not possible to stop charging/discharging
        int startAddress = InverterMap.getRegisterAddressOrDefault(inverterMap, "modbus_power_control");
        if (startAddress == -1) {
            log.error("Missing modbus_power_control register address for stopping {}.", commandName);
            return false;
        }

        // The flags are cleared before the write, so the scheduled resend stops even when the zero
        // write fails.
        isCharging = false;
        isDischarging = false;

        wakeUpInverter();
        unlockInverter();
        // All 13 words are zero, so the mode in word 0 becomes 0 and every power, duration and
        // target field is cleared.
        int[] resetData = new int[COMMAND_REGISTER_COUNT]; // wipe everything

        return modbusService.writeMultipleRegisters(
                startAddress,
                resetData,
                false, // not test mode
                3 // max retries
        );
    }

    @Override
    public boolean setExportLimit(int limitWatts) {
        int exportLimitRegisterAddress = InverterMap.getRegisterAddressOrDefault(inverterMap, "user_export_limit");
        float exportLimitModifier = InverterMap.getModifierOrDefault(inverterMap, "user_export_limit");
        // The map modifier scales watts into register units, and the cast truncates the result:
        // with a modifier of 0.1, 5005 W becomes 500. The log lines below report the unscaled
        // watts.
        int exportLimit = (int) (limitWatts * exportLimitModifier);

        if (exportLimitRegisterAddress == -1) {
            log.error("Missing export limit register address.");
            return false;
        }

        wakeUpInverter();
        unlockInverter();

        boolean result = modbusService.writeSingleRegister(
                exportLimitRegisterAddress,
                exportLimit,
                false, // not test mode
                3 // max retries
        );

        if (result) {
            log.info("Export limit set to {} watts", limitWatts);
        } else {
            log.error("Failed to set export limit to {} watts", limitWatts);
        }

        return result;
    }

    /**
     * Builds the 13-word block in register order. Each 32-bit value is split with the low word
     * first, and both halves are masked to the unsigned 16-bit range 0 to 65535.
     */
    private int[] prepareModbusData(int enableValue, int targetType, int remoteControlActivePower, int duration, int targetSoc, int chargeDischargePower) { // TODO: verify reactive power
        int[] data = new int[COMMAND_REGISTER_COUNT];
        data[0] = enableValue; // remotecontrol_power_control mode
        data[1] = targetType;  // type
        data[2] = remoteControlActivePower & 0xFFFF; // lower 16 bits (active power)
        data[3] = (remoteControlActivePower >> 16) & 0xFFFF; // higher 16 bits (active power)
        data[4] = 0; // lower 16 bits (reactive power) // not verified
        data[5] = 0; // higher 16 bits (reactive power) // not verified
        data[6] = duration; // time of duration
        data[7] = targetSoc; // desired SoC in %
        data[8] = 0; // not used, manual mentions separate read and write registers for external ev charge limitation (holding vs input)
        data[9] = 0; // not used, manual mentions separate read and write registers for external ev charge limitation (holding vs input)
        data[10] = chargeDischargePower & 0xFFFF; // lower 16 bits (battery to charge/discharge)
        data[11] = (chargeDischargePower >> 16) & 0xFFFF; // higher 16 bits (battery to charge/discharge)
        data[12] = 10; // is_fit_bms
        return data;
    }

    /**
     * Returns true when at least one required address is missing.
     */
    private boolean isAnyChargeRegisterAddressMissing() {
        // Check for missing register addresses
        return InverterMap.getRegisterAddressOrDefault(inverterMap, "modbus_power_control") == -1 ||
                InverterMap.getRegisterAddressOrDefault(inverterMap, "unlock") == -1 ||
                InverterMap.getRegisterAddressOrDefault(inverterMap, "system_on_off") == -1 ||
                InverterMap.getRegisterAddressOrDefault(inverterMap, "target_set_type") == -1 ||
                InverterMap.getRegisterAddressOrDefault(inverterMap, "active_power") == -1 ||
                InverterMap.getRegisterAddressOrDefault(inverterMap, "reactive_power") == -1 ||
                InverterMap.getRegisterAddressOrDefault(inverterMap, "time_of_duration") == -1 ||
                InverterMap.getRegisterAddressOrDefault(inverterMap, "target_soc") == -1;
    }

    /**
     * Tries the normal value with three retries, waits two seconds, then tries the master value.
     * Any exception, including an interrupt during the sleep, is only logged, so callers never
     * learn whether the unlock worked.
     */
    private void unlockInverter() {
        try {
            if (modbusService.writeSingleRegister(unlockRegisterAddress, SOLAX_INVERTER_UNLOCK_VALUE, false, 3)) {
                log.info("Inverter unlocked successfully.");
            } else {
                Thread.sleep(2000);
                if (!modbusService.writeSingleRegister(unlockRegisterAddress, SOLAX_INVERTER_UNLOCK_VALUE_MASTER, false, 3)) {
                    log.error("Failed to unlock inverter.");
                    return;
                }
                log.info("Inverter unlocked successfully.");
            }
        } catch (Exception e) {
            log.error("Failed to unlock inverter: {}", e.getMessage());
        }
    }

    private void wakeUpInverter() {
        try {
            // Reads the last stored run mode for this inverter as a decimal string and truncates
            // it, so 9.0 counts as 9. Missing data or a parse error goes to the catch, and the
            // on/off write is skipped.
            int runmode = (int) Double.parseDouble(infoDataManagerService.getInfoDataForInverter(inverter, "solax_inverter_runmode").getDataValue());
            if (runmode == 9) { // 9 = eco mode
                modbusService.writeSingleRegister(systemOnOffRegisterAddress, 1, false, 3);
            }
        } catch (Exception e) {
            log.error("Failed to wake up the inverter: {}", e.getMessage());
        }
    }

    /**
     * The order matters: the map must be loaded before the unlock and on/off addresses are looked
     * up in it. Calling this again rebinds the service to another inverter but does not reset the
     * charging flags.
     */
    @Override
    public void setInverter(Inverter inverter) {
        this.inverter = inverter;
        initializeInverterMap();
        this.modbusService = modbusServiceFactory.getModbusService(this.inverter);
        this.unlockRegisterAddress = InverterMap.getRegisterAddressOrDefault(inverterMap, "unlock");
        this.systemOnOffRegisterAddress = InverterMap.getRegisterAddressOrDefault(inverterMap, "system_on_off");
    }

    private void initializeInverterMap() {
        try {
            // The config is chosen by serial number and communication type. If this lookup throws,
            // inverterMap is not reassigned.
            Map<String, ArrayList<String>> apiMapperString = inverterMappingConfigurationFactory.getInverterWriteConfig(inverter.getInverterSerialNumber(), inverter.getConnectionDetails().getCommunicationType()).getInverterMap();
            inverterMap = new HashMap<>();

            // parse to InverterMap
            for (Map.Entry<String, ArrayList<String>> entry : apiMapperString.entrySet()) {
                try {
                    String key = entry.getKey();
                    // Each value list holds five strings in a fixed order. An entry that is too
                    // short or fails to parse is logged and left out, and the other entries still
                    // load.
                    InverterMap inverterMapValue = new InverterMap(Integer.parseInt(entry.getValue().get(0)), //registerAddress
                            Float.parseFloat(entry.getValue().get(1)), //divider modifier
                            entry.getValue().get(2), //unit
                            entry.getValue().get(3), //contentType
                            Integer.parseInt(entry.getValue().get(4))); //requestType
                    inverterMap.put(key, inverterMapValue); // add to hashmap
                } catch (Exception e) {
                    log.error("Error parsing inverter map for key {}: {}", entry.getKey(), e.getMessage());
                }
            }
        } catch (Exception e) {
            log.error("Error initializing inverter map: {}", e.getMessage());
        }
    }

    /**
     * Runs five seconds after the previous run ends, so a set flag resends the command well within
     * its 60-second duration. It shares the instance lock with the start and stop methods, so a
     * stop cannot interleave with a resend.
     */
    @Scheduled(fixedDelay = 5000) // every 5 seconds
    private synchronized void repeatCommand() {
        if (isCharging) {
            log.info("Repeating charging command...");
            startBatteryCharging();
        }
        if (isDischarging) {
            log.info("Repeating discharging command...");
            startBatteryDischarging();
        }
    }
}
