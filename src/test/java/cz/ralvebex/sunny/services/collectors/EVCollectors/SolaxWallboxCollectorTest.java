package cz.ralvebex.sunny.services.collectors.EVCollectors;

import com.sun.net.httpserver.HttpServer;
import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

class SolaxWallboxCollectorTest extends SunnyContextTest {

    @Autowired SolaxWallboxCollector solaxWallboxCollector;
    @Autowired SunnyConfigurationService sunnyConfigurationService;
    @Autowired InfoDataManagerService infoDataManagerService;

    @Test
    void wallboxDataLandsUnderTheWallboxKeysScaled() throws Exception {
        // A 100-word data array; every word not set below is zero.
        int[] data = new int[100];
        data[2] = 23012;      // 230.12 V
        data[14] = 4464;      // total energy 70000 x 0.1 kWh, low word first
        // High word: 1 * 65536 + 4464 = 70000.
        data[15] = 1;
        String answer = "{\"SN\":\"SWTEST0001\",\"ver\":\"3.004.11\",\"type\":\"X3-EVC\",\"Data\":["
                + Arrays.stream(data).mapToObj(String::valueOf).collect(Collectors.joining(","))
                + "],\"Information\":[11.000,4,\"X3-EVC-11K\",\"C311TEST0001\",1.06,1.12,0.00,0.00,0.00,1]}";
        // Set on the server's handler thread and read afterwards on the test thread.
        AtomicReference<String> form = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            form.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Kept so the finally block can write the original values back.
        String ip = sunnyConfigurationService.getSetting("wallbox_ip_address");
        String password = sunnyConfigurationService.getSetting("wallbox_password");
        try {
            // The port is part of the address because the server listens on a free port picked at
            // start.
            sunnyConfigurationService.saveSetting("wallbox_ip_address", "127.0.0.1:" + server.getAddress().getPort());
            sunnyConfigurationService.saveSetting("wallbox_password", "secret");

            solaxWallboxCollector.collectData();

            assertThat(form.get()).contains("optType=ReadRealTimeData").contains("pwd=secret");
            // The serial comes from the Information array, not the top-level SN.
            assertThat(value("solax_wallbox_serial_number")).isEqualTo("C311TEST0001");
            // 23012 / 100 = 230.12 V.
            assertThat(Float.parseFloat(value("wallbox_voltage_1"))).isCloseTo(230.12f, within(0.001f));
            assertThat(Float.parseFloat(value("wallbox_eq_total"))).isCloseTo(7000f, within(0.01f));
        } finally {
            sunnyConfigurationService.saveSetting("wallbox_ip_address", ip);
            sunnyConfigurationService.saveSetting("wallbox_password", password);
            server.stop(0);
        }
    }

    private String value(String key) {
        return infoDataManagerService.findByDataKey(key).getDataValue();
    }
}
