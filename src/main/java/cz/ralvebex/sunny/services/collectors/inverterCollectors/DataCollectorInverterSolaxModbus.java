/*
 * Reads every input and holding register of a Solax inverter over Modbus and turns them into a map
 * from data key to a value and unit pair. collectData gets a Modbus service for the inverter,
 * rejects reads where every register is -1, and loads the register mappings for the inverter's
 * serial number and communication type. It decodes the holding registers first, then joins the
 * firmware version parts, then decodes the input registers. Derived values are then added, keys
 * are prefixed and the map is saved. setInverter must be called on the instance before
 * collectData, because the prototype scope gives each inverter its own instance and inverter
 * field.
 */
package cz.ralvebex.sunny.services.collectors.inverterCollectors;

import cz.ralvebex.sunny.config.InverterMap;
import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.invertermaps.InverterMappingConfigurationFactory;
import cz.ralvebex.sunny.repositories.InverterRepository;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.InverterCollectorAbstractService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import cz.ralvebex.sunny.services.modbus.ModbusServiceFactory;
import cz.ralvebex.sunny.services.modbus.ModbusServiceInterface;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class DataCollectorInverterSolaxModbus extends InverterCollectorAbstractService {

    private final static Logger log = LoggerFactory.getLogger(DataCollectorInverterSolaxModbus.class);
    private final ModbusServiceFactory modbusServiceFactory;
    private final SunnyConfigurationService sunnyConfigurationService;
    private final InfoDataManagerService infoDataManagerService;
    private final InverterRepository inverterRepository;
    private final InverterMappingConfigurationFactory inverterMappingConfigurationFactory;

    @Autowired
    public DataCollectorInverterSolaxModbus(SunnyConfigurationService sunnyConfigurationService,
                                            InfoDataManagerService infoDataManagerService,
                                            InverterMappingConfigurationFactory inverterMappingConfigurationFactory,
                                            ModbusServiceFactory modbusServiceFactory,
                                            InverterRepository inverterRepository) {
        // The info data manager and repository go to the superclass and are also kept here.
        super(infoDataManagerService, inverterRepository);
        this.modbusServiceFactory = modbusServiceFactory;
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.infoDataManagerService = infoDataManagerService;
        this.inverterRepository = inverterRepository;
        this.inverterMappingConfigurationFactory = inverterMappingConfigurationFactory;
    }

    @Override
    public HashMap<String, Map.Entry<String, String>> collectData() {
        // With no inverter set this returns an empty map, while the failures further down return
        // null, so callers must handle both results.
        if (inverter == null) {
            NicePrinter.nicePrint("Inverter is null, not collecting data on instance " + this, sunnyConfigurationService.getSetting("debug_mode"));
            return new HashMap<>();
        }
        try {
            HashMap<String, Map.Entry<String, String>> dataMap = new HashMap<>();
            ModbusServiceInterface modbusService = modbusServiceFactory.getModbusService(inverter);
            if (modbusService == null) {
                NicePrinter.nicePrint("Modbus service is null, not collecting data.", sunnyConfigurationService.getSetting("debug_mode"));
                return null;
            }

            // The cast throws if the service returns some other List type, and the catch below
            // then turns that into a null result.
            ArrayList<Integer> allInputRegisters = (ArrayList<Integer>) modbusService.readAllInputRegisters();
            ArrayList<Integer> allHoldingRegisters = modbusService.readAllHoldingRegisters();

            // nothingRead is also true for an empty list, so an empty read stops collection just
            // like a read of all -1 values.
            if (nothingRead(allInputRegisters)) {
                NicePrinter.nicePrint("Modbus input registers are empty, not collecting data.", sunnyConfigurationService.getSetting("debug_mode"));
                return null;
            }

            if (nothingRead(allHoldingRegisters)) {
                NicePrinter.nicePrint("Modbus holding registers are empty, not collecting data.", sunnyConfigurationService.getSetting("debug_mode"));
                return null;
            }
            NicePrinter.nicePrint("Modbus input registers: " + allInputRegisters, sunnyConfigurationService.getSetting("debug_mode"));
            NicePrinter.nicePrint("Modbus holding registers: " + allHoldingRegisters, sunnyConfigurationService.getSetting("debug_mode"));

            // The input-register map and the holding-register map are separate configurations,
            // both looked up by the same serial number and communication type.
            Map<String, ArrayList<String>> modbusMapperString = inverterMappingConfigurationFactory.getInverterConfig(
                    inverter.getInverterSerialNumber(),
                    inverter.getConnectionDetails().getCommunicationType()).getInverterMap();
            Map<String, ArrayList<String>> modbusMapperStringHolding = inverterMappingConfigurationFactory.getInverterSettingsConfig(
                    inverter.getInverterSerialNumber(),
                    inverter.getConnectionDetails().getCommunicationType()).getInverterMap();

            HashMap<String, InverterMap> modbusMapper = getFinalMap(modbusMapperString);
            HashMap<String, InverterMap> modbusMapperHolding = getFinalMap(modbusMapperStringHolding);

            // The list position serves as the register address, so position 0 must hold the
            // register at address 0 for mappings to match.
            for (int registerAddress = 0; registerAddress < allHoldingRegisters.size(); registerAddress++) {
                int registerValue = allHoldingRegisters.get(registerAddress);
                float finalValue = 0;
                // Several keys may map to one address, for example the high and low bytes of a
                // single register, so each matching entry is decoded separately.
                List<Map.Entry<String, InverterMap>> entries = getMapEntries(modbusMapperHolding, registerAddress);
                if (!entries.isEmpty()) {
                    for (Map.Entry<String, InverterMap> entry : entries) {
                        String key = entry.getKey();
                        InverterMap map = entry.getValue();
                        // An entry is skipped if any register it spans is -1 or lies past the end
                        // of the list, so a 2-register value at the last address is never decoded.
                        if (!isRead(allHoldingRegisters, registerAddress, map.getLength())) {
                            continue;
                        }
                        // Multi-register text values are decoded as characters
                        if (map.getLength() > 1 && map.getDataType().equals("chars")) {
                            ArrayList<Integer> registerList = new ArrayList<>();
                            //přidání hodnot do registerlistu
                            for (int i = 0; i < map.getLength(); i++) {
                                registerList.add(allHoldingRegisters.get(registerAddress + i));
                            }
                            String charValue = decodeRegisters(registerList);
                            dataMap.put(key, new AbstractMap.SimpleEntry<>(charValue, ""));
                            continue;
                        }

                        // For uint8 types getFinalValue leaves finalValue as it was, and the two
                        // checks below then set it from the current register.
                        finalValue = getFinalValue(allHoldingRegisters, registerAddress, registerValue, finalValue, map);

                        if (map.getDataType().equals("uint8(Hi)")) {
                            // For a register value of 0x1234, uint8(Hi) yields 0x12 (18) and
                            // uint8(Lo) yields 0x34 (52).
                            finalValue = (registerValue >> 8) & 0xff;
                        }

                        if (map.getDataType().equals("uint8(Lo)")) {
                            finalValue = registerValue & 0xff;
                        }

                        // Apply the modifier
                        finalValue = finalValue * map.getModifier();

                        if (registerAddress == map.getAddress()) {
                            dataMap.put(key, new AbstractMap.SimpleEntry<>(Float.toString(finalValue), map.getUnit()));
                        }
                    }
                }
            }

            // Combine major and minor firmware version parts into "major.minor"
            float armMajor = 0;
            // These values come only from keys already put into dataMap by the holding-register
            // pass; the stored string such as "3.0" is parsed back to a float.
            if (dataMap.get("solax_inverter_arm_version_major") != null) {
                armMajor = Optional.ofNullable(dataMap.get("solax_inverter_arm_version_major"))
                        .map(Map.Entry::getKey).map(Float::parseFloat).orElse(0.0f);
            }
            float armMinor = 0;
            if (dataMap.get("solax_inverter_arm_version_minor") != null) {
                armMinor = Optional.ofNullable(dataMap.get("solax_inverter_arm_version_minor"))
                        .map(Map.Entry::getKey).map(Float::parseFloat).orElse(0.0f);
            }
            float dspMajor = 0;
            if (dataMap.get("solax_inverter_dsp_version_major") != null) {
                dspMajor = Optional.ofNullable(dataMap.get("solax_inverter_dsp_version_major"))
                        .map(Map.Entry::getKey).map(Float::parseFloat).orElse(0.0f);
            }
            float dspMinor = 0;
            if (dataMap.get("solax_inverter_dsp_version_minor") != null) {
                dspMinor = Optional.ofNullable(dataMap.get("solax_inverter_dsp_version_minor"))
                        .map(Map.Entry::getKey).map(Float::parseFloat).orElse(0.0f);
            }
            // With major 3.0 and minor 7.0 the result is "3.7". A missing minor part gives "3.0",
            // and if the major part is missing no combined key is written.
            if (dataMap.containsKey("solax_inverter_arm_version_major")) {
                dataMap.put("solax_inverter_arm_version", new AbstractMap.SimpleEntry<>(((int) armMajor) + "." + ((int) armMinor), ""));
            }
            if (dataMap.containsKey("solax_inverter_dsp_version_major")) {
                dataMap.put("solax_inverter_dsp_version", new AbstractMap.SimpleEntry<>(((int) dspMajor) + "." + ((int) dspMinor), ""));
            }

            final int MAX_REGISTERS = allInputRegisters.size();

            // Input registers are decoded the same way as holding ones but without chars or uint8
            // handling, and a matching key here replaces a value set by the holding pass.
            for (int registerAddress = 0; registerAddress < MAX_REGISTERS; registerAddress++) {
                int registerValue = allInputRegisters.get(registerAddress);
                float finalValue = 0;
                List<Map.Entry<String, InverterMap>> entries = getMapEntries(modbusMapper, registerAddress);

                if (!entries.isEmpty()) {
                    for (Map.Entry<String, InverterMap> entry : entries) {
                        if (!isRead(allInputRegisters, registerAddress, entry.getValue().getLength())) {
                            continue;
                        }
                        String key = entry.getKey();
                        InverterMap map = entry.getValue();

                        finalValue = getFinalValue(allInputRegisters, registerAddress, registerValue, finalValue, map);

                        // Apply the modifier
                        finalValue = finalValue * map.getModifier();

                        if (registerAddress == map.getAddress()) {
                            dataMap.put(key, new AbstractMap.SimpleEntry<>(Float.toString(finalValue), map.getUnit()));
                        }
                    }
                }
            }
            // Derived values are computed on the map with its plain keys, before prependInverterId
            // replaces dataMap; only the replaced map is saved and returned.
            SolaxCalculateValues.calculateValues(dataMap, infoDataManagerService, inverter);
            dataMap = prependInverterId(dataMap);
            saveinfodata(dataMap);
            return dataMap;

        } catch (Exception e) {
            // Any exception, including a failed parse or a failed mapping lookup, is logged with
            // its stack trace and ends collection with a null result.
            log.error("An error occurred during the data collection process: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Used for both holding and input registers; 32-bit types read the next register, which the
     * caller has already checked with isRead.
     */
    private float getFinalValue(ArrayList<Integer> registers, int registerAddress, int registerValue, float finalValue, InverterMap map) {
        // The type checks are independent ifs, and a type that matches none of them returns
        // finalValue unchanged.
        if (map.getDataType().equals("uint16")) {
            finalValue = registerValue;
        }
        if (map.getDataType().equals("int16")) {
            finalValue = modbusInt16ToJavaInt(registerValue);
        }
        // int32 and uint32 are decoded only when the mapping length is exactly 2; other lengths
        // fall through with the value unchanged.
        if (map.getDataType().equals("int32") && map.getLength() == 2) {
            int nextValue = registers.get(registerAddress + 1);
            finalValue = modbusInt32ToJavaInt(registerValue, nextValue);
        }
        if (map.getDataType().equals("uint32") && map.getLength() == 2) {
            int nextValue = registers.get(registerAddress + 1);
            // The unsigned 32-bit result is stored as a float, which holds integers exactly only
            // up to 2^24, so larger counters are rounded.
            finalValue = modbusUInt32ToJavaLong(registerValue, nextValue);
        }
        return finalValue;
    }

    /**
     * Check whether the given number of registers starting at address were all read.
     *
     * @param registers the list of integers to check
     * @param address where to start checking from
     * @param length the number of integers to check from the address
     * @return true if the integers are in range and not -1, false otherwise
     */
    static boolean isRead(List<Integer> registers, int address, int length) {
        // For address 10, length 2 and a list of 11 registers, end is 12, which is beyond the
        // list, so the result is false.
        int end = address + Math.max(length, 1); // Ensure at least one element is checked if length is less than 1
        if (end > registers.size()) {
            return false;
        }
        for (int i = address; i < end; ++i) {
            // The element is unboxed for the comparison, so a null entry in the list would throw
            // here.
            if (registers.get(i) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if the list contains only -1.
     *
     * @param registers the list of integers to check
     * @return true if the list contains only -1, false otherwise
     */
    static boolean nothingRead(List<Integer> registers) {
        return registers.stream().allMatch(value -> value == -1);
    }

    /**
     * Each call scans every mapping entry, so a pass over the registers costs the register count
     * times the mapping size; the returned list cannot be modified.
     */
    private List<Map.Entry<String, InverterMap>> getMapEntries(HashMap<String, InverterMap> mapper, int registerAddress) {
        return mapper.entrySet().stream()
                .filter(entry -> entry.getValue().getAddress() == registerAddress)
                .toList();
    }

    @Override
    public void setInverter(Inverter inverter) {
        // This field is what collectData checks for null, so this call must come first on each
        // prototype instance.
        this.inverter = inverter;
        NicePrinter.nicePrint("Setting inverter: " + inverter + "; on instance: " + this, sunnyConfigurationService.getSetting("debug_mode"));
    }
}
