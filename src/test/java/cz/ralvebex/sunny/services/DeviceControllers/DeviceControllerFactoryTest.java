package cz.ralvebex.sunny.services.DeviceControllers;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.services.EventEntryManagerService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.Mockito.mock;

class DeviceControllerFactoryTest {

    @Test
    void controllersCreatedFromSeveralThreadsStayCached() throws Exception {
        EventEntryManagerService events = mock(EventEntryManagerService.class);
        ShellyRestService rest = new ShellyRestService();
        int threads = 8, perThread = 2000;
        List<Device> devices = new ArrayList<>();
        // This creates 8 * 2000 = 16,000 devices with distinct ids from 1,000,000 upward.
        for (long id = 0; id < threads * perThread; id++) {
            Device device = new Device();
            device.setId(1_000_000 + id);
            device.setControlDeviceName("Shelly1");
            devices.add(device);
        }
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        List<Future<List<DeviceController>>> created = new ArrayList<>();
        for (int t = 0; t < threads; t++) {
            List<Device> slice = devices.subList(t * perThread, (t + 1) * perThread);
            created.add(pool.submit(() -> {
                List<DeviceController> controllers = new ArrayList<>();
                for (Device device : slice) {
                    // Eight threads fill the cache at once, each with its own slice of devices.
                    controllers.add(DeviceControllerFactory.createDeviceController(device, events, rest));
                }
                return controllers;
            }));
        }
        pool.shutdown();
        try {
            for (int t = 0; t < threads; t++) {
                List<DeviceController> controllers = created.get(t).get(60, TimeUnit.SECONDS);
                for (int i = 0; i < perThread; i++) {
                    Device device = devices.get(t * perThread + i);
                    // A later request from the main thread must return the very instance the
                    // worker got. A lost cache entry would produce a new controller.
                    assertSame(controllers.get(i), DeviceControllerFactory.createDeviceController(device, events, rest));
                }
            }
        } finally {
            // The cache is held by the factory class and outlives the test, so every id is
            // removed.
            devices.forEach(device -> DeviceControllerFactory.removeControllerFromCache(device.getId()));
        }
    }
}
