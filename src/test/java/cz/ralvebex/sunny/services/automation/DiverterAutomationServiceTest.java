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

/**
 * Each test points a diverter's device at a local HTTP server that answers like a dimmer and
 * records every Light.Set.
 */
class DiverterAutomationServiceTest extends SunnyContextTest {

    @Autowired DiverterAutomationService diverterAutomationService;
    @Autowired DiverterRepository diverterRepository;
    @Autowired DeviceRepository deviceRepository;
    @Autowired InfoDataManagerService infoDataManagerService;

    @Test
    void dimmerStepsUpWhileExportIsAboveTheThreshold() throws IOException {
        // The server's handler thread adds to this list while the test thread reads it.
        List<String> setQueries = new CopyOnWriteArrayList<>();
        HttpServer dimmer = startDimmerAt20(setQueries);
        Device device = new Device();
        Diverter diverter = new Diverter();
        try {
            // 300 W threshold, so the 1500 W export below is well above it.
            saveDimmerDiverter(device, diverter, "boiler", dimmer.getAddress().getPort(), 300, "diverter_test_export");
            infoDataManagerService.save(new InfoData("diverter_test_export", "1500", "W", 600), false);

            // Levels change only every fourth run.
            for (int run = 0; run < 4; run++) {
                diverterAutomationService.controlDiverters();
            }

            // 20 % plus one 10 % step gives 30; exactly one Set over four runs.
            assertThat(setQueries).containsExactly("id=0&on=true&brightness=30");
        } finally {
            // Ids are null when a save was never reached, so only saved rows are deleted.
            if (diverter.getId() != null) diverterRepository.deleteById(diverter.getId());
            if (device.getId() != null) {
                // The cached controller for this device id goes along with the row.
                DeviceControllerFactory.removeControllerFromCache(device.getId());
                deviceRepository.deleteById(device.getId());
            }
            infoDataManagerService.deleteByDataKey("diverter_test_export");
            // Zero delay: the server stops without waiting for open exchanges.
            dimmer.stop(0);
        }
    }

    @Test
    void divertersSharingAnExportKeyEachAverageTheLastFourRuns() throws IOException {
        List<String> setQueries = new CopyOnWriteArrayList<>();
        HttpServer dimmer = startDimmerAt20(setQueries);
        List<Device> devices = List.of(new Device(), new Device());
        List<Diverter> diverters = List.of(new Diverter(), new Diverter());
        try {
            for (int i = 0; i < 2; i++) {
                // The first diverter gets priority 2 and the second priority 1.
                diverters.get(i).setPriority(2 - i);
                // Both devices point at the same server, so the single recorded Set below counts
                // calls from both diverters together.
                saveDimmerDiverter(devices.get(i), diverters.get(i), "shared " + i, dimmer.getAddress().getPort(), 500, "diverter_shared_export");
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

    /**
     * A Gen3 dimmer at 20 % brightness that records the query of each Light.Set it gets.
     */
    private static HttpServer startDimmerAt20(List<String> setQueries) throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        HttpServer dimmer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Reports the light on at brightness 20; the expected Set is one step up from this.
        dimmer.createContext("/rpc/Light.GetStatus", exchange -> reply(exchange, "{\"id\":0,\"output\":true,\"brightness\":20}"));
        dimmer.createContext("/rpc/Light.Set", exchange -> {
            setQueries.add(exchange.getRequestURI().getQuery());
            reply(exchange, "null");
        });
        dimmer.start();
        return dimmer;
    }

    /**
     * Saves the device as a dimmer at the port and the diverter, active, on it, in 10 % steps.
     */
    private void saveDimmerDiverter(Device device, Diverter diverter, String name, int port, int exportThreshold, String exportKey) {
        device.setDeviceName(name + " dimmer");
        device.setControlDeviceName("ShellyDimmerGen3");
        device.setDeviceIP("127.0.0.1:" + port);
        deviceRepository.save(device);
        diverter.setDiverterName(name + " diverter");
        diverter.setDiverterDevice(device);
        diverter.setLevelStep(10);
        diverter.setExportThreshold(exportThreshold);
        diverter.setImportThreshold(-300);
        diverter.setExportInfoDataKey(exportKey);
        diverter.setActive(true);
        diverter.setDeviceSettings(new HashSet<>());
        diverter.setDeviceSettingsHard(new HashSet<>());
        diverterRepository.save(diverter);
    }

    /**
     * The length is sent up front, so it must be the byte count, not the character count.
     */
    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
