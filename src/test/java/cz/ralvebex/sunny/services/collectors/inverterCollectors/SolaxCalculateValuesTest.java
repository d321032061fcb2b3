package cz.ralvebex.sunny.services.collectors.inverterCollectors;

import cz.ralvebex.sunny.domain.inverter.Inverter;
import org.junit.jupiter.api.Test;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

class SolaxCalculateValuesTest {

    @Test
    void dailyResetStoresTheMeter2ProductionBaseline() {
        HashMap<String, Map.Entry<String, String>> dataMap = new HashMap<>();
        dataMap.put("solax_meter2_total_production", new AbstractMap.SimpleEntry<>("1234.5", "kWh"));

        // 100f comes back below as the consumption baseline.
        SolaxCalculateValues.resetDailyValues(dataMap, "2026-12-12", 100f, 50f, new Inverter());

        // The meter-2 baseline is copied as the stored text, unchanged.
        assertThat(dataMap.get("last_meter2_total_production").getKey()).isEqualTo("1234.5");
        assertThat(dataMap.get("last_total_consumption").getKey()).isEqualTo("100.0");
    }
}
