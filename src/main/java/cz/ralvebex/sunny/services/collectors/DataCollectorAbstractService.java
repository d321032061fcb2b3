package cz.ralvebex.sunny.services.collectors;

import com.fasterxml.jackson.databind.JsonNode;

import cz.ralvebex.sunny.config.InfoDataConfiguration;
import cz.ralvebex.sunny.config.InverterMap;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.datasenders.RemoteDataSender;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of all collectors: stores collected values through InfoDataManagerService, hands data flagged
 * for remote to the RemoteDataSender and decodes inverter registers through InverterMap mappings.
 */
public abstract class DataCollectorAbstractService implements DataCollector {

    /**
     * Logged at warn for mapping errors, since a key that fails to parse is dropped from every
     * later reading; undecoded values are only logged at debug.
     */
    private static final Logger log = LoggerFactory.getLogger(DataCollectorAbstractService.class);

    /**
     * Validity in seconds of entries saved from a map, the same 600 s InverterManagerService gives
     * its aggregates of these keys.
     */
    private static final int MAP_ENTRY_VALID_TIME = 600;

    private final InfoDataManagerService infoDataManagerService;

    @Autowired
    private RemoteDataSender remoteDataSender;

    /**
     * Its remoteMap (infodata.remote-map.* in ./data/remotedata.properties) flags keys that are sent
     * to remote on every save.
     */
    @Autowired
    private InfoDataConfiguration infoDataConfiguration;

    public DataCollectorAbstractService(InfoDataManagerService infoDataManagerService) {
        this.infoDataManagerService = infoDataManagerService;
    }

    public InfoDataManagerService getInfoDataManagerService() {
        return infoDataManagerService;
    }

    /**
     * Each entry key -> (value, units) is saved as InfoData valid for 600 s; a partial map is saved
     * as it is.
     */
    @Override
    public void saveinfodata(HashMap<String, Map.Entry<String, String>> dataMap) {
        // Flagged entries are gathered so the whole map goes out in one sendMultipleDataToRemote
        // call instead of one call per key.
        ArrayList<InfoData> remoteData = new ArrayList<>();
        for (Map.Entry<String, Map.Entry<String, String>> entry : dataMap.entrySet()) {
            InfoData infoData = new InfoData(entry.getKey(), entry.getValue().getKey(), entry.getValue().getValue(), MAP_ENTRY_VALID_TIME);
            infoDataManagerService.save(infoData, false);
            if (isFlaggedForRemote(infoData)) {
                remoteData.add(infoData);
            }
        }
        // A map with no flagged key makes no remote call at all.
        if (!remoteData.isEmpty()) {
            sendMultipleDataToRemote(remoteData);
        }
    }

    @Override
    public void saveinfodata(InfoData infoData) {
        saveinfodata(infoData, false);
    }

    /**
     * Saves the entry, and sends it to remote when asked or when its key is flagged in remoteMap.
     */
    @Override
    public void saveinfodata(InfoData infoData, boolean sendDataToRemote) {
        // Saved before any sending, so the entry is stored even when no sender is present.
        infoDataManagerService.save(infoData, false);
        if (sendDataToRemote || isFlaggedForRemote(infoData)) {
            sendDataToRemote(infoData);
        }
    }

    @Override
    public void sendDataToRemote(InfoData infoData) {
        // Null when the object is built with new outside the container; then nothing is sent and
        // saving still works.
        if (remoteDataSender != null) {
            remoteDataSender.sendData(infoData);
        }
    }

    @Override
    public void sendMultipleDataToRemote(ArrayList<InfoData> infoDataArrayList) {
        if (remoteDataSender != null) {
            remoteDataSender.sendMultipleData(infoDataArrayList);
        }
    }

    /**
     * Only membership of the key in remoteMap counts, not the mapped value; a missing
     * configuration or map means nothing is flagged.
     */
    private boolean isFlaggedForRemote(InfoData infoData) {
        return infoDataConfiguration != null && infoDataConfiguration.getRemoteMap() != null
                && infoDataConfiguration.getRemoteMap().containsKey(infoData.getDataKey());
    }

    /**
     * Parses each mapping list [address, modifier, unit, dataType, length] into an InverterMap. A
     * short or non-numeric list skips only its key.
     */
    protected HashMap<String, InverterMap> getFinalMap(Map<String, ArrayList<String>> mapperString) {
        HashMap<String, InverterMap> finalMap = new HashMap<>();
        for (Map.Entry<String, ArrayList<String>> entry : mapperString.entrySet()) {
            // Elements after the fifth are ignored; too few elements or an unparsable number
            // throws and is caught below.
            try {
                finalMap.put(entry.getKey(), new InverterMap(Integer.parseInt(entry.getValue().get(0)), //address
                        Float.parseFloat(entry.getValue().get(1)), //modifier
                        entry.getValue().get(2), //unit
                        entry.getValue().get(3), //dataType
                        Integer.parseInt(entry.getValue().get(4)))); //length
            } catch (Exception e) {
                log.warn("Failed to parse inverter map entry for key '{}': {}", entry.getKey(), e.getMessage());
            }
        }
        return finalMap;
    }

    /**
     * Decodes the local API Data array through the mapping: the value is at the mapped address, 32-bit
     * types take the next element as the high word (low word first, as the Modbus side), and the
     * result is multiplied by the modifier. A key whose elements are missing is skipped.
     */
    protected HashMap<String, Map.Entry<String, String>> parseValues(JsonNode dataArray, HashMap<String, InverterMap> mapper) {
        HashMap<String, Map.Entry<String, String>> values = new HashMap<>();
        for (Map.Entry<String, InverterMap> entry : mapper.entrySet()) {
            InverterMap map = entry.getValue();
            int address = map.getAddress();
            try {
                if ("chars".equals(map.getDataType())) {
                    ArrayList<Integer> registerList = new ArrayList<>();
                    // A chars mapping with length 0 or less still reads one register.
                    for (int i = 0; i < Math.max(map.getLength(), 1); i++) {
                        // Reading past the end of the array gives null and throws, so the whole
                        // key is skipped rather than shortened.
                        registerList.add(dataArray.get(address + i).asInt());
                    }
                    // Text values get empty units and no modifier.
                    values.put(entry.getKey(), new AbstractMap.SimpleEntry<>(decodeRegisters(registerList), ""));
                    continue;
                }
                int registerValue = dataArray.get(address).asInt();
                // A null dataType throws here and the key is skipped; any unknown type name falls
                // to the default arm.
                float finalValue = switch (map.getDataType()) {
                    case "int16" -> modbusInt16ToJavaInt(registerValue);
                    case "int32" -> modbusInt32ToJavaInt(registerValue, dataArray.get(address + 1).asInt());
                    case "uint32" -> modbusUInt32ToJavaLong(registerValue, dataArray.get(address + 1).asInt());
                    // For example 0x1234 gives 0x12 = 18 for Hi and 0x34 = 52 for Lo.
                    case "uint8(Hi)" -> (registerValue >> 8) & 0xff;
                    case "uint8(Lo)" -> registerValue & 0xff;
                    default -> registerValue; // uint16
                };
                // For example raw 2450 with modifier 0.1 gives 245.0. A float holds integers
                // exactly only up to 16,777,216, so larger uint32 values are rounded.
                finalValue = finalValue * map.getModifier();
                // Stored as Float.toString text such as "245.0"; senders parse it back to a
                // number.
                values.put(entry.getKey(), new AbstractMap.SimpleEntry<>(Float.toString(finalValue), map.getUnit()));
            } catch (Exception e) {
                log.debug("Value for key '{}' not decoded at address {}: {}", entry.getKey(), address, e.getMessage());
            }
        }
        return values;
    }

    /**
     * Two ASCII characters per register, high byte first; zero bytes are dropped and the text trimmed.
     */
    protected String decodeRegisters(ArrayList<Integer> registers) {
        StringBuilder text = new StringBuilder();
        for (int register : registers) {
            // For example 0x4142 gives "AB"; zero bytes are dropped wherever they occur, not only
            // at the end.
            for (int b : new int[]{(register >> 8) & 0xff, register & 0xff}) {
                if (b != 0) {
                    text.append((char) b);
                }
            }
        }
        return text.toString().trim();
    }

    /**
     * A 16-bit register as a signed value (two's complement), e.g. 65535 gives -1.
     */
    protected int modbusInt16ToJavaInt(int value) {
        return (short) value;
    }

    /**
     * Signed 32-bit value of two registers, the first the low word, e.g. (0xFFFE, 0xFFFF) gives -2.
     */
    protected int modbusInt32ToJavaInt(int lowWord, int highWord) {
        // The high word's bit 15 lands in bit 31 and carries the sign; the low word is masked so a
        // sign-extended value cannot fill the upper half.
        return (highWord << 16) | (lowWord & 0xFFFF);
    }

    /**
     * Unsigned 32-bit value of two registers, the first the low word, e.g. (0, 1) gives 65536.
     */
    protected long modbusUInt32ToJavaLong(int lowWord, int highWord) {
        // Widened to long before the shift, so a high word of 0x8000 or more stays positive, e.g.
        // (0, 0x8000) gives 2147483648.
        return ((long) (highWord & 0xFFFF) << 16) | (lowWord & 0xFFFF);
    }
}
