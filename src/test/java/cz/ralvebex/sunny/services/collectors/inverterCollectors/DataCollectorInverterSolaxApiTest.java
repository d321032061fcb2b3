package cz.ralvebex.sunny.services.collectors.inverterCollectors;

import com.sun.net.httpserver.HttpServer;
import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.domain.inverter.LocalAPIDetails;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.InverterManagerService;
import cz.ralvebex.sunny.services.collectors.InverterCollectorsManagerService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.assertj.core.api.Assertions.assertThat;

class DataCollectorInverterSolaxApiTest extends SunnyContextTest {

    @Autowired InverterCollectorsManagerService inverterCollectorsManagerService;
    @Autowired InverterManagerService inverterManagerService;
    @Autowired InfoDataManagerService infoDataManagerService;

    @Test
    void localApiInvertersAreCollectedEachUnderItsIdAndSummedUp() throws Exception {
        int[] data = new int[120];
        data[6] = 1200;       // phase powers, W; the X3 Hybrid G4 map has no AC power of its own
        data[7] = 800;
        // Only phase powers are non-zero, so any AC power stored must come from the calculation.
        String realTime = "{\"sn\":\"SWTEST0002\",\"ver\":\"3.008.10\",\"type\":14,\"Data\":["
                + Arrays.stream(data).mapToObj(String::valueOf).collect(Collectors.joining(","))
                + "],\"Information\":[8.000,14,\"H34A10TEST0001\",8,1.35,0.00,1.32,0.00,0.00,1]}";
        int[] settings = new int[156];
        // 0x3B is 59 and 0x17 is 23.
        settings[155] = 0x3B17;   // charge period 1 starts 23:59, the minute in the high byte
        // Port 0 takes a free port; both inverters point at this one server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Requests are form bodies; the real-time read gets the Data array and every other
            // read gets the settings array.
            String answer = form.contains("optType=ReadRealTimeData") ? realTime : Arrays.toString(settings);
            // A wrong password gets an empty array, so the values only appear if the configured
            // password is sent.
            byte[] bytes = (form.contains("pwd=pw") ? answer : "[]").getBytes(StandardCharsets.UTF_8);
            // The length is given in bytes, not characters.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        List<Inverter> inverters = new ArrayList<>();
        try {
            // Both inverters share a serial number and an endpoint, so values must be stored under
            // each inverter's id, not its serial.
            for (String name : List.of("Roof east", "Roof west")) {
                LocalAPIDetails details = new LocalAPIDetails();
                details.setIp("127.0.0.1:" + server.getAddress().getPort());
                details.setLocalPassword("pw");
                Inverter inverter = new Inverter();
                inverter.setInverterName(name);
                inverter.setInverterManufacturer(Inverter.Manufacturer.Solax);
                inverter.setInverterSerialNumber("H34A10TEST0001");
                inverter.setActive(true);
                inverter.setConnectionDetails(details);
                inverterManagerService.saveInverter(inverter);
                inverters.add(inverter);
            }

            inverterCollectorsManagerService.collectDataForAllInverters();

            for (Inverter inverter : inverters) {
                String prefix = "inverter_" + inverter.getId() + "_";
                assertThat(value(prefix + "solax_power_now_phase_1")).isEqualTo("1200.0");
                assertThat(value(prefix + "solax_inverter_serial_number")).isEqualTo("H34A10TEST0001");
                // 1200 + 800 = 2000 W.
                assertThat(value(prefix + "solax_acpower")).isEqualTo("2000.0");   // calculated
                assertThat(value(prefix + "charge_period1_start_minute")).isEqualTo("59.0");   // from the settings
            }
            // The key without a prefix sums both inverters: 2 × 2000 = 4000.
            assertThat(value("solax_acpower")).isEqualTo("4000.0");
        } finally {
            // Deleted inverters and a stopped server also on failure, so no active inverter is
            // left for later collections.
            inverters.forEach(inverterManagerService::deleteInverter);
            server.stop(0);
        }
    }

    private String value(String key) {
        return infoDataManagerService.findByDataKey(key).getDataValue();
    }
}
