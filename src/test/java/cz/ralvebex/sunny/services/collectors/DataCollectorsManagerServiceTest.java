package cz.ralvebex.sunny.services.collectors;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.collectors.otherinfocollectors.LocalIpCollector;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import java.time.LocalDate;

import static org.assertj.core.api.Assertions.assertThat;

class DataCollectorsManagerServiceTest extends SunnyContextTest {

    @Autowired
    DataCollectorsManagerService manager;
    @Autowired
    LocalIpCollector localIpCollector;
    @Autowired
    InfoDataManagerService infoDataManagerService;

    @Test
    void scheduledRunsStoreTheDateSystemLoadAndLocalIp() {
        // Private methods called by name through reflection, so renaming them fails here only at
        // run time.
        ReflectionTestUtils.invokeMethod(manager, "ManageDataCollection");
        ReflectionTestUtils.invokeMethod(manager, "collectLocalData");
        localIpCollector.scheduledCollection();

        LocalDate today = LocalDate.now();
        assertThat(value("date_day_of_the_month")).isEqualTo(String.valueOf(today.getDayOfMonth()));
        assertThat(value("date_month_of_the_year")).isEqualTo(String.valueOf(today.getMonthValue()));
        // ISO numbering, Monday 1 to Sunday 7.
        assertThat(value("date_day_of_the_week")).isEqualTo(String.valueOf(today.getDayOfWeek().getValue()));
        assertThat(Integer.parseInt(value("time_hour_of_the_day"))).isBetween(0, 23);
        assertThat(Integer.parseInt(value("system_available_cpus"))).isEqualTo(Runtime.getRuntime().availableProcessors());
        assertThat(Long.parseLong(value("system_max_memory"))).isPositive();
        assertThat(value("system_cpu_load")).isNotBlank();
        // Only a dotted IPv4 form passes.
        assertThat(value("local_ip_address")).matches("\\d+\\.\\d+\\.\\d+\\.\\d+");
    }

    private String value(String key) {
        return infoDataManagerService.findByDataKey(key).getDataValue();
    }
}
