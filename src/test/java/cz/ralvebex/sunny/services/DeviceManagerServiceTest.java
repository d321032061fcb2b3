package cz.ralvebex.sunny.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.DeviceSetting;
import cz.ralvebex.sunny.domain.DeviceStatus;
import cz.ralvebex.sunny.domain.Trigger;
import cz.ralvebex.sunny.repositories.DeviceRepository;
import cz.ralvebex.sunny.repositories.DeviceSettingRepository;
import cz.ralvebex.sunny.services.DeviceControllers.DeviceControllerFactory;
import cz.ralvebex.sunny.services.automation.AutomationService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeviceManagerServiceTest extends SunnyContextTest {

    @Autowired
    AutomationService automationService;
    @Autowired
    DeviceManagerService deviceManagerService;
    @Autowired
    TriggerManagerService triggerManagerService;
    @Autowired
    DeviceSettingRepository deviceSettingRepository;
    @Autowired
    DeviceRepository deviceRepository;

    @Test
    void shellyDeviceSwitchesWithItsCondition() throws IOException {
        // A Shelly 1 (Gen1) answering its status and relay paths.
        AtomicBoolean relayOn = new AtomicBoolean(false);
        HttpServer shelly = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The status is built on each request, so it always reports the state the relay path last
        // set.
        shelly.createContext("/status", exchange -> reply(exchange, "{\"relays\":[{\"ison\":" + relayOn.get() + "}]}"));
        shelly.createContext("/relay/0/", exchange -> {
            // Any query other than exactly "turn=on", including "turn=off", leaves the relay off.
            relayOn.set("turn=on".equals(exchange.getRequestURI().getQuery()));
            reply(exchange, "{}");
        });
        shelly.start();
        try {
            Trigger trigger = saveHoldingTrigger("device test", "device_test_value");
            Long id = saveShelly1SwitchedAllDayBy(trigger, "boiler", shelly.getAddress().getPort());

            // The trigger holds and the setting covers the whole day, so this pass must switch the
            // relay on.
            automationService.automateDevices();
            assertTrue(relayOn.get());
            assertEquals(DeviceStatus.OperationStatus.ON, deviceManagerService.loadDevice(id).getDeviceStatus().getCurrentState());

            // Once the trigger no longer holds, the next pass must switch the relay off and store
            // OFF.
            triggerManagerService.setTriggerState(false, trigger);
            automationService.automateDevices();
            assertFalse(relayOn.get());
            assertEquals(DeviceStatus.OperationStatus.OFF, deviceManagerService.loadDevice(id).getDeviceStatus().getCurrentState());
        } finally {
            shelly.stop(0);
        }
    }

    @Test
    void aSwitchThatIsNotConfirmedLeavesTheDeviceStoredInErrorState() throws IOException {
        // A Shelly 1 whose relay path fails, so neither switching on nor off is confirmed.
        AtomicBoolean relayOn = new AtomicBoolean(false);
        HttpServer shelly = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        shelly.createContext("/status", exchange -> reply(exchange, "{\"relays\":[{\"ison\":" + relayOn.get() + "}]}"));
        shelly.createContext("/relay/0/", exchange -> {
            // A 500 with no body means no switch command is ever confirmed.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        shelly.start();
        // The id stays null until the device is saved, so the cleanup only deletes a device that
        // exists.
        Long id = null;
        try {
            Trigger trigger = saveHoldingTrigger("error test", "device_error_test_value");
            id = saveShelly1SwitchedAllDayBy(trigger, "stuck boiler", shelly.getAddress().getPort());

            automationService.automateDevices();
            // The device was asked to turn on, but the switch was not confirmed, so ERROR is
            // stored instead of ON.
            assertEquals(DeviceStatus.OperationStatus.ERROR, deviceManagerService.loadDevice(id).getDeviceStatus().getCurrentState());

            // Now on, both stored and real, while its condition no longer holds.
            relayOn.set(true);
            DeviceStatus on = deviceManagerService.loadDevice(id).getDeviceStatus();
            on.setCurrentState(DeviceStatus.OperationStatus.ON);
            deviceManagerService.saveDeviceStatus(on);
            triggerManagerService.setTriggerState(false, trigger);
            automationService.automateDevices();
            // A failed switch-off also stores ERROR, not OFF.
            assertEquals(DeviceStatus.OperationStatus.ERROR, deviceManagerService.loadDevice(id).getDeviceStatus().getCurrentState());
        } finally {
            if (id != null) {
                // The cached controller is removed together with the row, so a controller built
                // for this id is not reused.
                DeviceControllerFactory.removeControllerFromCache(id);
                deviceRepository.deleteById(id);
            }
            shelly.stop(0);
        }
    }

    private Trigger saveHoldingTrigger(String name, String infoDataKey) {
        Trigger trigger = new Trigger();
        trigger.setTriggerName(name);
        trigger.setInfoDataKey(infoDataKey);
        // The trigger is driven through setTriggerState in these tests, not through info data
        // under its key.
        trigger.setTriggerOperation(">");
        trigger.setTriggerState(true);
        triggerManagerService.saveTrigger(trigger);
        return trigger;
    }

    /**
     * Saves a Shelly 1 at the port, now OFF, with one active all-day setting on the trigger.
     */
    private Long saveShelly1SwitchedAllDayBy(Trigger trigger, String deviceName, int port) {
        DeviceSetting setting = new DeviceSetting();
        setting.setDeviceSettingName(deviceName + " all day");
        setting.setActive(true);
        setting.setTimeWindowFrom(LocalTime.MIN);
        setting.setTimeWindowTo(LocalTime.of(23, 59));
        setting.setTriggers(new HashSet<>(Set.of(trigger)));
        deviceSettingRepository.save(setting);
        Device device = new Device();
        device.setDeviceName(deviceName);
        device.setControlDeviceName("Shelly1");
        device.setDeviceIP("127.0.0.1:" + port);
        device.setDeviceSettings(new HashSet<>(Set.of(setting)));
        DeviceStatus status = new DeviceStatus();
        status.setCurrentState(DeviceStatus.OperationStatus.OFF);
        // The status points back to the device, so both sides of the link are set before the
        // single save.
        status.setDevice(device);
        device.setDeviceStatus(status);
        return deviceRepository.save(device).getId();
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The content length is sent before the body is written.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
