package cz.ralvebex.sunny.services.automation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.Diverter;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.repositories.DeviceRepository;
import cz.ralvebex.sunny.repositories.DiverterRepository;
import cz.ralvebex.sunny.services.DeviceControllers.DeviceControllerFactory;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.assertj.core.api.Assertions.assertThat;

class DiverterAutomationServiceTest extends SunnyContextTest {

    @Autowired DiverterAutomationService diverterAutomationService;
    @Autowired DiverterRepository diverterRepository;
    @Autowired DeviceRepository deviceRepository;
    @Autowired InfoDataManagerService infoDataManagerService;

    @Test
    void dimmerStepsUpWhileExportIsAboveTheThreshold() throws IOException {
        List<String> setQueries = new CopyOnWriteArrayList<>();
        HttpServer dimmer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dimmer.createContext("/rpc/Light.GetStatus", exchange -> reply(exchange, "{\"id\":0,\"output\":true,\"brightness\":20}"));
        dimmer.createContext("/rpc/Light.Set", exchange -> {
            setQueries.add(exchange.getRequestURI().getQuery());
            reply(exchange, "null");
        });
        dimmer.start();
        Device device = new Device();
        Diverter diverter = new Diverter();
        try {
            device.setDeviceName("boiler dimmer");
            device.setControlDeviceName("ShellyDimmerGen3");
            device.setDeviceIP("127.0.0.1:" + dimmer.getAddress().getPort());
            deviceRepository.save(device);
            diverter.setDiverterName("boiler diverter");
            diverter.setDiverterDevice(device);
            diverter.setLevelStep(10);
            diverter.setExportThreshold(300);
            diverter.setImportThreshold(-300);
            diverter.setExportInfoDataKey("diverter_test_export");
            diverter.setActive(true);
            diverter.setDeviceSettings(new HashSet<>());
            diverter.setDeviceSettingsHard(new HashSet<>());
            diverterRepository.save(diverter);
            infoDataManagerService.save(new InfoData("diverter_test_export", "1500", "W", 600), false);

            // Levels change only every fourth run.
            for (int run = 0; run < 4; run++) {
                diverterAutomationService.controlDiverters();
            }

            assertThat(setQueries).containsExactly("id=0&on=true&brightness=30");
        } finally {
            if (diverter.getId() != null) diverterRepository.deleteById(diverter.getId());
            if (device.getId() != null) {
                DeviceControllerFactory.removeControllerFromCache(device.getId());
                deviceRepository.deleteById(device.getId());
            }
            infoDataManagerService.deleteByDataKey("diverter_test_export");
            dimmer.stop(0);
        }
    }

    @Test
    void divertersSharingAnExportKeyEachAverageTheLastFourRuns() throws IOException {
        List<String> setQueries = new CopyOnWriteArrayList<>();
        HttpServer dimmer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dimmer.createContext("/rpc/Light.GetStatus", exchange -> reply(exchange, "{\"id\":0,\"output\":true,\"brightness\":20}"));
        dimmer.createContext("/rpc/Light.Set", exchange -> {
            setQueries.add(exchange.getRequestURI().getQuery());
            reply(exchange, "null");
        });
        dimmer.start();
        List<Device> devices = List.of(new Device(), new Device());
        List<Diverter> diverters = List.of(new Diverter(), new Diverter());
        try {
            for (int i = 0; i < 2; i++) {
                devices.get(i).setDeviceName("shared dimmer " + i);
                devices.get(i).setControlDeviceName("ShellyDimmerGen3");
                devices.get(i).setDeviceIP("127.0.0.1:" + dimmer.getAddress().getPort());
                deviceRepository.save(devices.get(i));
                Diverter diverter = diverters.get(i);
                diverter.setDiverterName("shared diverter " + i);
                diverter.setDiverterDevice(devices.get(i));
                diverter.setPriority(2 - i);
                diverter.setLevelStep(10);
                diverter.setExportThreshold(500);
                diverter.setImportThreshold(-300);
                diverter.setExportInfoDataKey("diverter_shared_export");
                diverter.setActive(true);
                diverter.setDeviceSettings(new HashSet<>());
                diverter.setDeviceSettingsHard(new HashSet<>());
                diverterRepository.save(diverter);
            }

            // 1500 W for two runs, then 0 W for two: the four-run average is 750 W, above the 500 W threshold.
            for (String export : List.of("1500", "1500", "0", "0")) {
                infoDataManagerService.save(new InfoData("diverter_shared_export", export, "W", 600), false);
                diverterAutomationService.controlDiverters();
            }

            // Only the higher-priority diverter steps up, as the other waits for it to reach 100 %.
            assertThat(setQueries).containsExactly("id=0&on=true&brightness=30");
        } finally {
            for (Diverter diverter : diverters) {
                if (diverter.getId() != null) diverterRepository.deleteById(diverter.getId());
            }
            for (Device device : devices) {
                if (device.getId() != null) {
                    DeviceControllerFactory.removeControllerFromCache(device.getId());
                    deviceRepository.deleteById(device.getId());
                }
            }
            infoDataManagerService.deleteByDataKey("diverter_shared_export");
            dimmer.stop(0);
        }
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
