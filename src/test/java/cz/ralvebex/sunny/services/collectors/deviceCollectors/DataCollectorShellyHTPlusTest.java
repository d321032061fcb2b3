package cz.ralvebex.sunny.services.collectors.deviceCollectors;

import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Two sensors report on separate threads through one collector instance; each stored reading must
 * keep its own sensor's id and values.
 */
class DataCollectorShellyHTPlusTest {

    @Test
    void twoSensorsReportingAtOnceKeepTheirOwnReadings() throws Exception {
        // The save answer runs on both pool threads, so the record of saves must be a concurrent
        // queue or entries could be lost.
        Queue<String> saved = new ConcurrentLinkedQueue<>();
        InfoDataManagerService infoDataManagerService = mock(InfoDataManagerService.class);
        when(infoDataManagerService.save(any(), anyBoolean())).thenAnswer(invocation -> {
            InfoData infoData = invocation.getArgument(0);
            saved.add(infoData.getDataKey() + "=" + infoData.getDataValue());
            return infoData;
        });
        DataCollectorShellyHTPlus collector = new DataCollectorShellyHTPlus(infoDataManagerService, null, mock(EventEntryManagerService.class));
        // Many reports per sensor make it likely that the two threads interleave inside the
        // collector.
        int reports = 5000;

        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<?>> sensors = List.of(
                pool.submit(() -> report(collector, "shellyhtaaa", "11", "51", reports)),
                pool.submit(() -> report(collector, "shellyhtbbb", "22", "62", reports)));
        // get() rethrows any exception from a sensor thread, so a failure in the collector fails
        // the test.
        for (Future<?> sensor : sensors) {
            sensor.get();
        }
        pool.shutdown();

        // Each report saves a temperature and a humidity: 2 sensors × 2 values × 5000 = 20000
        // saves.
        assertThat(saved).hasSize(4 * reports);
        // A reading stored under the other sensor's id, such as temperature_shellyhtaaa=22, would
        // appear as an extra distinct entry.
        assertThat(saved).containsOnly("shellyhtplus_temperature_shellyhtaaa=11", "shellyhtplus_humidity_shellyhtaaa=51",
                "shellyhtplus_temperature_shellyhtbbb=22", "shellyhtplus_humidity_shellyhtbbb=62");
    }

    /**
     * Parameters arrive as a request parameter map, each value a one-element array.
     */
    private static void report(DataCollectorShellyHTPlus collector, String id, String temp, String hum, int times) {
        for (int i = 0; i < times; i++) {
            collector.ReceiveGetParameters(Map.of("id", new String[]{id}, "temp", new String[]{temp}, "hum", new String[]{hum}));
        }
    }
}
