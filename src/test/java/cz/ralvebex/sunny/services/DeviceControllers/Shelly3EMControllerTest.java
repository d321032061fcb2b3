package cz.ralvebex.sunny.services.DeviceControllers;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.DeviceStatus;
import cz.ralvebex.sunny.services.EventEntryManagerService;

import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The controller's HTTP client and event service are mocks, so the test runs without a device or a
 * database.
 */
class Shelly3EMControllerTest {

    @Test
    void allPhasesModeSumsTheMetersAndReadsTheRelay() {
        RestTemplate restTemplate = mock(RestTemplate.class);
        when(restTemplate.getForObject(anyString(), eq(String.class))).thenReturn("{\"relays\":[{\"ison\":true}],"
                + "\"emeters\":[{\"power\":100,\"total\":1000.0},{\"power\":200,\"total\":2000.0},{\"power\":300,\"total\":3000.0}],"
                + "\"total_power\":600}");
        ShellyRestService shellyRestService = mock(ShellyRestService.class);
        when(shellyRestService.getRestTemplate()).thenReturn(restTemplate);
        EventEntryManagerService events = mock(EventEntryManagerService.class);
        Device device = new Device();
        device.setDeviceIP("127.0.0.1:8814");
        // This test uses -1 for the all-phases mode that the test name describes.
        device.setRelayMeterNumber(-1);
        DeviceStatus status = new DeviceStatus();
        status.setLastDayTotalConsumption(1.0f);
        device.setDeviceStatus(status);
        Shelly3EMController controller = new Shelly3EMController(device, events, shellyRestService);

        controller.refreshData();

        // The expected 600 equals both the sum of the meter powers (100 + 200 + 300) and
        // total_power, so this check does not tell the two sources apart.
        assertEquals(600f, controller.getCurrentConsumption());
        // The meter totals are 1000 + 2000 + 3000 = 6000, which is read as 6.0, a factor of 1000.
        assertEquals(6.0f, controller.getTotalConsumption(), 0.0001f);
        // Today's consumption is the total minus the stored last-day total: 6.0 - 1.0 = 5.0.
        assertEquals(5.0f, controller.getTodayConsumption(), 0.0001f);
        assertTrue(controller.getActualStatus());
        // A well-formed reply must not raise any event.
        verify(events, never()).raiseEvent(anyString(), any(), anyInt());
    }
}
