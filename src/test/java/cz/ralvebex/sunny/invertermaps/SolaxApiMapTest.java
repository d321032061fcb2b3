package cz.ralvebex.sunny.invertermaps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.config.InverterMap;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.services.collectors.inverterCollectors.DataCollectorInverterSolaxApi;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Decodes a local-API Data array and a ReadSetData array through the bound X3 Hybrid G4 maps and
 * the collector's own getFinalMap + parseValues.
 */
class SolaxApiMapTest extends SunnyContextTest {

    @Autowired
    private InverterMappingConfigurationFactory mappingFactory;

    @Autowired
    private DataCollectorInverterSolaxApi collector;

    @Test
    void x3HybridG4DataAndSettingsAreDecodedAndScaled() throws Exception {
        int[] data = new int[110];
        data[0] = 2301;                     // 230.1 V
        data[3] = 65526;                    // -1.0 A
        data[34] = 0xFA24;                  // -1500 W, low word first
        data[35] = 0xFFFF;
        data[54] = 45;                      // 45 degC
        data[68] = 0xE240;                  // 123456 -> 12345.6 kWh
        data[69] = 1;
        data[103] = 87;                     // 87 %
        int[] settings = new int[200];
        settings[155] = 0x3B17;             // charge period 1 starts 23:59 (hour low byte)

        Map<String, Map.Entry<String, String>> values = decode(
                mappingFactory.getInverterConfig("H34A10STUB0001", Inverter.CommunicationType.LocalAPI), data);
        assertValue(values, "solax_network_voltage_phase_1", 230.1f, "V");
        assertValue(values, "solax_output_current_phase_1", -1.0f, "A");
        assertValue(values, "solax_exported_power", -1500f, "W");
        assertValue(values, "solax_inverter_temperature_radiator", 45f, "\u00b0C");
        assertValue(values, "solax_total_energy", 12345.6f, "kWh");
        assertValue(values, "solax_battery_remaining_capacity", 87f, "%");

        Map<String, Map.Entry<String, String>> setValues = decode(
                mappingFactory.getInverterSettingsConfig("H34A10STUB0001", Inverter.CommunicationType.LocalAPI), settings);
        assertValue(setValues, "charge_period1_start_hour", 23f, "");
        assertValue(setValues, "charge_period1_start_minute", 59f, "");
    }

    private Map<String, Map.Entry<String, String>> decode(InverterMappingConfiguration configuration, int[] array) throws Exception {
        JsonNode json = new ObjectMapper().valueToTree(array);
        HashMap<String, InverterMap> map = ReflectionTestUtils.invokeMethod(collector, "getFinalMap", configuration.getInverterMap());
        return ReflectionTestUtils.invokeMethod(collector, "parseValues", json, map);
    }

    private static void assertValue(Map<String, Map.Entry<String, String>> values, String key, float expected, String unit) {
        assertEquals(expected, Float.parseFloat(values.get(key).getKey()), 0.01f, key);
        assertEquals(unit, values.get(key).getValue(), key);
    }
}
