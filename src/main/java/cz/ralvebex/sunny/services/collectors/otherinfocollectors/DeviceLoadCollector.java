/*
 * Takes a snapshot of the JVM's memory figures, the number of available processors, the OS
 * architecture and the recent CPU load of the machine. Each value goes into a map as a key paired
 * with a value and unit, and the map is passed to saveinfodata and also returned. The
 * operating-system MXBean is looked up once, in the constructor. If that lookup fails, the
 * architecture is reported as "unknown" and the CPU load as "n/a".
 */
package cz.ralvebex.sunny.services.collectors.otherinfocollectors;

import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.collectors.DataCollectorAbstractService;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class DeviceLoadCollector extends DataCollectorAbstractService { // bez plánovače, pouze na vyžádání

    /**
     * This may be null if the platform bean could not be obtained; every use below checks for
     * that.
     */
    private final OperatingSystemMXBean osBean;

    protected DeviceLoadCollector(InfoDataManagerService infoDataManagerService) {
        super(infoDataManagerService);

        OperatingSystemMXBean tmpBean = null;
        // Throwable is caught so that a missing management class leaves this field null instead of
        // failing bean creation.
        try {
            // Zkusíme získat platformový MXBean
            tmpBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
        } catch (Throwable ex) {
            // Zachycuje i Error (např. NoClassDefFoundError)
            System.err.println("Warning: Cannot initialize OperatingSystemMXBean: " + ex.getMessage());
            // fallback null
        }
        this.osBean = tmpBean;
    }


    @Override
    public HashMap<String, Map.Entry<String, String>> collectData() {

        HashMap<String, Map.Entry<String, String>> dataMap = new HashMap<>();

        //get system free memory
        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        // Used memory is the heap currently committed by the JVM minus the free part of it, not
        // the machine's memory.
        long usedMemory = totalMemory - freeMemory;
        long maxMemory = runtime.maxMemory();

        // Bytes are converted to mebibytes and rounded: 268435456 bytes gives 256.
        dataMap.put("system_total_memory", new AbstractMap.SimpleEntry<>(String.valueOf(Math.round(totalMemory / 1024.0 / 1024.0)), "MB"));
        dataMap.put("system_free_memory", new AbstractMap.SimpleEntry<>(String.valueOf(Math.round(freeMemory / 1024.0 / 1024.0)), "MB"));
        dataMap.put("system_used_memory", new AbstractMap.SimpleEntry<>(String.valueOf(Math.round(usedMemory / 1024.0 / 1024.0)), "MB"));
        dataMap.put("system_max_memory", new AbstractMap.SimpleEntry<>(String.valueOf(Math.round(maxMemory / 1024.0 / 1024.0)), "MB"));

        //get number of CPUs
        dataMap.put("system_available_cpus", new AbstractMap.SimpleEntry<>(String.valueOf(Runtime.getRuntime().availableProcessors()), ""));

        //get system architecture
        dataMap.put("system_architecture", new AbstractMap.SimpleEntry<>(osBean != null ? String.valueOf(osBean.getArch()) : "unknown", ""));

        //get system cpu load
        double systemCpuLoad = osBean instanceof com.sun.management.OperatingSystemMXBean sunOsBean ? sunOsBean.getCpuLoad() : -1;
        // getCpuLoad returns the whole machine's recent CPU usage as a fraction of all its CPUs. A
        // value of 0.5 is shown as 50.0.
        systemCpuLoad = systemCpuLoad * 100;
        // The load is rounded to one decimal: 0.4567 becomes 45.67, then 456.7, which rounds to
        // 457 and gives 45.7. A missing bean gives -1, which becomes -100 and stays negative.
        systemCpuLoad = Math.round(systemCpuLoad * 10.0) / 10.0;
        // A negative load, whether from the missing bean or from getCpuLoad reporting that no
        // value is available, is shown as "n/a".
        final String cpuLoadString = (systemCpuLoad < 0) ? "n/a" : String.valueOf(systemCpuLoad);
        dataMap.put("system_cpu_load", new AbstractMap.SimpleEntry<>(cpuLoadString, "%"));

        // The map is saved first and then handed back to the caller unchanged.
        saveinfodata(dataMap);
        return dataMap;
    }
}
