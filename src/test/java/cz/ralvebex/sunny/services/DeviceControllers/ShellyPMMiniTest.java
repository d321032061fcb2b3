package cz.ralvebex.sunny.services.DeviceControllers;

import com.sun.net.httpserver.HttpServer;

import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.services.EventEntryManagerService;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

class ShellyPMMiniTest {

    @Test
    void authenticatedStatusIsReadWithDigestAuth() throws Exception {
        // Answers only requests that carry Digest credentials, as an RPC device with auth enabled.
        HttpServer pmMini = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request without Digest credentials gets a 401 challenge, so a client that never
        // retries with a Digest header cannot reach the assertions.
        pmMini.createContext("/rpc/PM1.GetStatus", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Digest ")) {
                exchange.getResponseHeaders().add("WWW-Authenticate",
                        "Digest qop=\"auth\", realm=\"shellypmminig3\", nonce=\"60dc59c6\", algorithm=MD5");
                // A length of -1 sends the 401 with no body.
                exchange.sendResponseHeaders(401, -1);
            } else {
                byte[] body = "{\"id\":0,\"apower\":12.5,\"aenergy\":{\"total\":4200.0}}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // The exchange is closed on both branches, or the client would wait for the response
            // to end.
            exchange.close();
        });
        pmMini.start();
        try {
            Device device = new Device();
            // The port is read only after start, because the server was bound to port 0 and got a
            // free one.
            device.setDeviceIP("127.0.0.1:" + pmMini.getAddress().getPort());
            device.setShellyUsername("admin");
            device.setShellyPassword("secret");
            // A real ShellyRestService is used so the challenge and the retry both go over HTTP
            // with the device's username and password.
            ShellyPMMini controller = new ShellyPMMini(device, mock(EventEntryManagerService.class), new ShellyRestService());

            controller.refreshData();

            assertEquals(12.5f, controller.getCurrentConsumption());
            // aenergy.total of 4200 is read as 4.2, a factor of 1000.
            assertEquals(4.2f, controller.getTotalConsumption(), 0.0001f);
        } finally {
            pmMini.stop(0);
        }
    }
}
