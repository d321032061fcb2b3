package cz.ralvebex.sunny.services.collectors.otherinfocollectors;

import com.sun.management.OperatingSystemMXBean;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import java.lang.reflect.Proxy;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

class DeviceLoadCollectorTest {

    @Test
    void cpuLoadIsThePercentOfCpuInUseNotTheLoadAverage() {
        // A machine with a run queue of 3 whose CPUs are a quarter busy.
        Object osBean = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{OperatingSystemMXBean.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getSystemLoadAverage" -> 3.0;
                    case "getCpuLoad" -> 0.25;
                    default -> "x";
                });
        DeviceLoadCollector collector = new DeviceLoadCollector(mock(InfoDataManagerService.class));
        // The collector reads this bean, so the stub decides both figures.
        ReflectionTestUtils.setField(collector, "osBean", osBean);

        // 0.25 × 100 = 25.0; using the load average of 3.0 would give a different number.
        assertThat(collector.collectData().get("system_cpu_load").getKey()).isEqualTo("25.0");
    }
}
