/*
 * Stand-in for an InfluxDB 2 server, for Sunny's remote data sender (settings influxdb_url,
 * influxdb_org, influxdb_bucket, influxdb_apitoken).
 *
 *   java stubs/InfluxDbStub.java PORT [TOKEN]
 *
 *   POST /api/v2/write?org=ORG&bucket=BUCKET[&precision=ns|us|ms|s]
 *        header "Authorization: Token TOKEN" (checked only when a TOKEN was given: otherwise 401),
 *        body: line protocol (gzip accepted). Every line is kept in memory and printed; 204.
 *        Missing org or bucket, or a line without fields, gives 400 and nothing is kept.
 *   GET  /lines[?bucket=BUCKET]   the kept lines, one per line, as "org/bucket precision line"
 * Only the JDK is used.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class InfluxDbStub {

    record Point(String org, String bucket, String precision, String line) {
    }

    static final List<Point> points = new ArrayList<>();
    static String token;

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/InfluxDbStub.java PORT [TOKEN]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        token = args.length > 1 ? args[1] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", InfluxDbStub::handle);
        server.start();
        System.out.println("InfluxDB stub on http://127.0.0.1:" + port + (token == null ? " (no token check)" : " (token checked)"));
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        int code;
        String body = "";
        if (path.equals("/api/v2/write") && method.equals("POST")) {
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // With no TOKEN every write is taken; a real InfluxDB 2 server answers a write without
            // a valid token with 401.
            if (token != null && !("Token " + token).equals(auth)) {
                code = 401;
                body = error("unauthorized", "unauthorized access");
            } else if (blank(q.get("org")) || blank(q.get("bucket"))) {
                code = 400;
                body = error("invalid", "missing org or bucket");
            } else {
                // Any precision text is kept, where a real server answers an unknown precision
                // with 400.
                String precision = blank(q.get("precision")) ? "ns" : q.get("precision");
                List<String> lines = new ArrayList<>();
                String bad = null;
                for (String line : text.split("\n")) {
                    line = line.strip();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    if (!hasFields(line)) {
                        bad = line;
                        break;
                    }
                    lines.add(line);
                }
                if (bad != null) {
                    code = 400;
                    body = error("invalid", "unable to parse '" + bad + "': missing fields");
                } else {
                    synchronized (points) {
                        for (String line : lines) {
                            points.add(new Point(q.get("org"), q.get("bucket"), precision, line));
                            System.out.println(q.get("org") + "/" + q.get("bucket") + " " + precision + " " + line);
                        }
                    }
                    code = 204;
                }
            }
        } else if (path.equals("/lines") && method.equals("GET")) {
            StringBuilder sb = new StringBuilder();
            synchronized (points) {
                for (Point p : points) {
                    if (q.get("bucket") == null || q.get("bucket").equals(p.bucket())) {
                        sb.append(p.org()).append('/').append(p.bucket()).append(' ').append(p.precision())
                                .append(' ').append(p.line()).append('\n');
                    }
                }
            }
            code = 200;
            body = sb.toString();
        } else {
            code = 404;
            body = error("not found", "path not found");
        }
        if (!path.equals("/api/v2/write") || code != 204) System.out.println(method + " " + ex.getRequestURI() + " -> " + code);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", path.equals("/lines") ? "text/plain; charset=utf-8" : "application/json");
        ex.sendResponseHeaders(code, code == 204 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (code != 204) os.write(bytes);
        }
    }

    /** A line needs a measurement, a space, then at least one key=value field (spaces may be escaped). */
    static boolean hasFields(String line) {
        boolean escaped = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (escaped) {
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == ' ') {
                String rest = line.substring(i + 1);
                return i > 0 && rest.indexOf('=') > 0;
            }
        }
        return false;
    }

    static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    static String error(String code, String message) {
        return "{\"code\":\"" + code + "\",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }
}
