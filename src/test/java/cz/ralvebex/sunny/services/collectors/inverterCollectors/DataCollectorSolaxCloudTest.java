package cz.ralvebex.sunny.services.collectors.inverterCollectors;

import com.sun.net.httpserver.HttpServer;
import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.inverter.CloudApiDetails;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.InverterManagerService;
import cz.ralvebex.sunny.services.collectors.collectorfactories.InverterCollectorFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import static org.assertj.core.api.Assertions.assertThat;

class DataCollectorSolaxCloudTest extends SunnyContextTest {

    @Autowired
    InverterManagerService inverterManagerService;
    @Autowired
    InverterCollectorFactory inverterCollectorFactory;
    @Autowired
    InfoDataManagerService infoDataManagerService;

    @Test
    void cloudInverterDataLandsUnderTheSolaxKeys() throws Exception {
        // The handler runs on the server's thread, so the query is passed back through an atomic
        // reference.
        AtomicReference<String> query = new AtomicReference<>();
        byte[] answer = ("{\"success\":true,\"exception\":\"Query success!\",\"result\":{\"inverterSN\":\"H34A10I1234567\","
                + "\"sn\":\"SWABCDEFGH\",\"acpower\":2450.0,\"yieldtoday\":12.3,\"yieldtotal\":4567.8,\"feedinpower\":-350.0,"
                + "\"feedinenergy\":1200.5,\"consumeenergy\":3400.2,\"feedinpowerM2\":0.0,\"soc\":87.0,\"peps1\":0.0,\"peps2\":null,"
                + "\"peps3\":null,\"inverterType\":\"14\",\"inverterStatus\":\"102\",\"uploadTime\":\"2026-08-01 12:00:00\","
                + "\"batPower\":-500.0,\"powerdc1\":1500.0,\"powerdc2\":900.0,\"powerdc3\":null,\"powerdc4\":null,\"batStatus\":\"0\"}}")
                .getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/getRealtimeInfo.do", exchange -> {
            query.set(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        Inverter inverter = new Inverter();
        try {
            CloudApiDetails details = new CloudApiDetails();
            // The full endpoint is configured; the collector adds only the query string.
            details.setCloudUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api/getRealtimeInfo.do");
            details.setCloudApiKey("token1");
            details.setWifiDongleCode("SWABCDEFGH");
            inverter.setInverterName("Cloud inverter");
            inverter.setInverterManufacturer(Inverter.Manufacturer.Solax);
            inverter.setConnectionDetails(details);
            inverterManagerService.saveInverter(inverter);

            // The collector comes from the factory for this inverter, as it would in normal
            // collection.
            inverterCollectorFactory.getInverterCollector(inverter).collectData();

            // sn is the Wi-Fi dongle code, not the inverter serial in the response.
            assertThat(query.get()).isEqualTo("tokenId=token1&sn=SWABCDEFGH");
            assertThat(value(inverter, "solax_acpower")).isEqualTo("2450.0");
            assertThat(value(inverter, "solax_today_yield")).isEqualTo("12.3");
            // The negative feed-in power keeps its sign.
            assertThat(value(inverter, "solax_exported_power")).isEqualTo("-350.0");
            assertThat(value(inverter, "solax_battery_remaining_capacity")).isEqualTo("87.0");
            // Cloud status "102" is expected as run mode 2.0.
            assertThat(value(inverter, "solax_inverter_runmode")).isEqualTo("2.0");
            assertThat(value(inverter, "solax_inverter_serial_number")).isEqualTo("H34A10I1234567");
            // 1500 + 900 = 2400; the null DC strings 3 and 4 add nothing.
            assertThat(value(inverter, "solax_solar_panels_power_total")).isEqualTo("2400.0");
        } finally {
            // The id stays null if saving failed, and then there is nothing to delete.
            if (inverter.getId() != null) {
                inverterManagerService.deleteInverter(inverter);
            }
            server.stop(0);
        }
    }

    private String value(Inverter inverter, String key) {
        return infoDataManagerService.getInfoDataForInverter(inverter, key).getDataValue();
    }
}
