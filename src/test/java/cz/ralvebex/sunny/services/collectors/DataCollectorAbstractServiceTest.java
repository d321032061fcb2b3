package cz.ralvebex.sunny.services.collectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import cz.ralvebex.sunny.config.InverterMap;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

class DataCollectorAbstractServiceTest {

    private final DataCollectorAbstractService collector = new DataCollectorAbstractService(null) {
        @Override
        public HashMap<String, Map.Entry<String, String>> collectData() {
            return null;
        }
    };

    @Test
    void modbusHelpersDecodeSignAndLowWordFirst() {
        assertThat(collector.modbusInt16ToJavaInt(0xFFFF)).isEqualTo(-1);
        assertThat(collector.modbusInt16ToJavaInt(0x8000)).isEqualTo(-32768);
        assertThat(collector.modbusInt16ToJavaInt(0x7FFF)).isEqualTo(32767);
        // low word first: (0xFFFE, 0xFFFF) is -2, (0, 1) is 65536
        assertThat(collector.modbusInt32ToJavaInt(0xFFFE, 0xFFFF)).isEqualTo(-2);
        assertThat(collector.modbusInt32ToJavaInt(0, 1)).isEqualTo(65536);
        assertThat(collector.modbusInt32ToJavaInt(0x0000, 0x8000)).isEqualTo(Integer.MIN_VALUE);
        assertThat(collector.modbusUInt32ToJavaLong(0xFFFF, 0xFFFF)).isEqualTo(4294967295L);
        assertThat(collector.modbusUInt32ToJavaLong(0x5678, 0x1234)).isEqualTo(0x12345678L);
        // "H34A" then a register padded with a zero byte
        assertThat(collector.decodeRegisters(new ArrayList<>(List.of(0x4833, 0x3441, 0x3500)))).isEqualTo("H34A5");
    }

    @Test
    void parseValuesDecodesTheLocalApiDataArrayThroughTheMap() throws Exception {
        HashMap<String, InverterMap> map = collector.getFinalMap(Map.of(
                "power", new ArrayList<>(List.of("0", "1", "W", "int16", "1")),
                "feedin", new ArrayList<>(List.of("1", "1", "W", "int32", "2")),
                "total", new ArrayList<>(List.of("3", "0.1", "kWh", "uint32", "2")),
                "runmode", new ArrayList<>(List.of("5", "1", "", "uint8(Lo)", "1")),
                "broken", new ArrayList<>(List.of("x", "1", "W", "uint16", "1")),
                "outside", new ArrayList<>(List.of("6", "1", "W", "int32", "2"))));
        assertThat(map).doesNotContainKey("broken");

        HashMap<String, Map.Entry<String, String>> values = collector.parseValues(
                new ObjectMapper().readTree("[65436, 65186, 65535, 10, 1, 770, 7]"), map);

        assertThat(values.get("power")).isEqualTo(Map.entry("-100.0", "W"));
        assertThat(values.get("feedin")).isEqualTo(Map.entry("-350.0", "W"));
        assertThat(values.get("total").getKey()).isEqualTo(Float.toString(65546 * 0.1f));
        assertThat(values.get("runmode").getKey()).isEqualTo("2.0");
        assertThat(values).doesNotContainKey("outside");
    }
}
