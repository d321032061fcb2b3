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

    /**
     * Only getFinalMap and parseValues are exercised, so collectData and the constructor argument
     * are never used.
     */
    private final DataCollectorAbstractService collector = new DataCollectorAbstractService(null) {
        @Override
        public HashMap<String, Map.Entry<String, String>> collectData() {
            return null;
        }
    };

    @Test
    void parseValuesDecodesTheLocalApiDataArrayThroughTheMap() throws Exception {
        HashMap<String, InverterMap> map = collector.getFinalMap(Map.of(
                "power", new ArrayList<>(List.of("0", "1", "W", "int16", "1")),
                "feedin", new ArrayList<>(List.of("1", "1", "W", "int32", "2")),
                "total", new ArrayList<>(List.of("3", "0.1", "kWh", "uint32", "2")),
                "runmode", new ArrayList<>(List.of("5", "1", "", "uint8(Lo)", "1")),
                "broken", new ArrayList<>(List.of("x", "1", "W", "uint16", "1")),
                "outside", new ArrayList<>(List.of("6", "1", "W", "int32", "2"))));
        // A non-numeric position is left out of the map.
        assertThat(map).doesNotContainKey("broken");

        // 65436 as int16 is -100; words 65186 and 65535 as int32, low word first, give -350.
        HashMap<String, Map.Entry<String, String>> values = collector.parseValues(
                new ObjectMapper().readTree("[65436, 65186, 65535, 10, 1, 770, 7]"), map);

        assertThat(values.get("power")).isEqualTo(Map.entry("-100.0", "W"));
        assertThat(values.get("feedin")).isEqualTo(Map.entry("-350.0", "W"));
        // 10 + 1 * 65536 = 65546, scaled by 0.1; built the same float way to match rounding.
        assertThat(values.get("total").getKey()).isEqualTo(Float.toString(65546 * 0.1f));
        // The low byte of 770 (0x0302) is 2.
        assertThat(values.get("runmode").getKey()).isEqualTo("2.0");
        // An int32 at position 6 would need a seventh word, and the array ends there.
        assertThat(values).doesNotContainKey("outside");
    }
}
