package cz.ralvebex.sunny;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * An HTTP server on 127.0.0.1 for tests of the cloud calls: it records each call as
 * "METHOD path Authorization[ body]" and answers 200 (or the status given) with the given JSON, or with no
 * body when it is null.
 */
public final class RecordingHttpServer {

    private RecordingHttpServer() {
    }

    public static HttpServer start(List<String> calls, String answer) throws IOException {
        return start(calls, answer, 200);
    }

    public static HttpServer start(List<String> calls, String answer, int status) throws IOException {
        // Port 0 picks a free port, read back through getAddress(); backlog 0 means the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is read before answering so it is part of the record.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A request without an Authorization header is recorded with the text "null" in that
            // place.
            calls.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + (body.isEmpty() ? "" : " " + body));
            if (answer == null) {
                // Length -1 tells HttpServer that the answer has no body.
                exchange.sendResponseHeaders(status, -1);
            } else {
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
