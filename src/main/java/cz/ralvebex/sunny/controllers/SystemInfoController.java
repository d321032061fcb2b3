/*
 * Returns a JSON map with the system load average, the CPU architecture and the free heap
 * percentage, all read from the JVM management beans.
 */
package cz.ralvebex.sunny.controllers;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.util.HashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SystemInfoController {

    @GetMapping("/system-info")
    public Map<String, Object> getSystemInfo() {
        // CPU load average
        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();

        // Memory information
        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

        // The load average is negative when the platform cannot supply it, and it is passed
        // through unchanged.
        double cpuLoad = osBean.getSystemLoadAverage();
        long totalMemory = memoryMXBean.getHeapMemoryUsage().getMax();
        long usedMemory = memoryMXBean.getHeapMemoryUsage().getUsed();
        // Free share is measured against maximum heap, not committed heap: with a max of 1000 MB
        // and 250 MB used, (1000 - 250) / 1000 * 100 gives 75.0.
        double freeMemoryPercentage = 100.0 * (totalMemory - usedMemory) / totalMemory;

        Map<String, Object> systemInfo = new HashMap<>();
        systemInfo.put("cpuLoadAverage", cpuLoad);
        systemInfo.put("cpuArch", osBean.getArch());
        systemInfo.put("freeMemoryPercentage", freeMemoryPercentage);

        return systemInfo;
    }
}
