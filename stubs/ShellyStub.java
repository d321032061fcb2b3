/*
 * Stand-in for Shelly smart relays, plugs, dimmers and meters on the LAN (Gen1 HTTP API and the
 * Gen2/Gen3 RPC-over-HTTP API), as called by the controllers in services/DeviceControllers.
 *
 * One process answers for every model: give a device in Sunny the IP "127.0.0.1:PORT".
 *   java stubs/ShellyStub.java PORT [LOAD_W]
 *
 * State is kept per channel id (created on first use, off, brightness 100):
 *   power       = LOAD_W (default 1000) x on x brightness/100
 *   energy      grows with that power over time (Wh)
 *   temperature a simple heated body per channel: rises while the channel draws power, cools
 *               back towards 20 degC when it does not
 * Paths:
 *   Gen1  GET /status, GET /relay/{id}[/]?turn=on|off|toggle
 *   Gen2  GET /rpc/Switch.GetStatus?id=, /rpc/Switch.Set?id=&on=true|false,
 *         /rpc/Light.GetStatus?id=, /rpc/Light.Set?id=&on=&brightness=,
 *         /rpc/EM.GetStatus?id=0 (phases a/b/c = channels 0/1/2), /rpc/PM1.GetStatus?id= ,
 *         /rpc/Temperature.GetStatus?id=
 *   GET /  shows every channel (Sunny also calls it as the no-op on/off of the meters).
 * No authentication is asked for. Only the JDK is used.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ShellyStub {

    static final double AMBIENT_C = 20.0;
    /** J/K of each channel's heated body: 1000 W raises it by 1 degC per minute. */
    static final double HEAT_CAPACITY = 60_000.0;
    /** Share of the difference to ambient lost per second. */
    static final double COOLING_PER_S = 0.0005;

    static double loadW = 1000.0;
    static final Map<Integer, Channel> channels = new TreeMap<>();

    static class Channel {
        final int id;
        boolean on;
        int brightness = 100;
        double energyWh;
        double tempC = AMBIENT_C;
        long lastMs = System.currentTimeMillis();

        Channel(int id) {
            this.id = id;
        }

        double power() {
            return on ? loadW * brightness / 100.0 : 0.0;
        }

        /** Brings energy and temperature up to now, with the power held since the last call. */
        void advance(long nowMs) {
            double dt = (nowMs - lastMs) / 1000.0;
            lastMs = nowMs;
            if (dt <= 0) return;
            double p = power();
            energyWh += p * dt / 3600.0;
            tempC += p * dt / HEAT_CAPACITY - (tempC - AMBIENT_C) * COOLING_PER_S * dt;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/ShellyStub.java PORT [LOAD_W]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        if (args.length > 1) loadW = Double.parseDouble(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ShellyStub::handle);
        server.start();
        System.out.println("Shelly stub on http://127.0.0.1:" + port + " (load " + fmt(loadW) + " W per channel)");
    }

    static synchronized Channel channel(int id) {
        Channel c = channels.computeIfAbsent(id, Channel::new);
        c.advance(System.currentTimeMillis());
        return c;
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        int code = 200;
        String body;
        try {
            synchronized (ShellyStub.class) {
                body = route(path, q);
            }
            if (body == null) {
                code = 404;
                body = "Not Found";
            }
        } catch (IllegalArgumentException e) {
            code = 400;
            body = "{\"code\":-103,\"message\":\"" + e.getMessage() + "\"}";
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code + " " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static String route(String path, Map<String, String> q) {
        if (path.equals("/status")) return gen1Status();
        if (path.startsWith("/relay/")) {
            // Any relay id is accepted and creates a channel, where a real device answers an id it
            // does not have with an error.
            Channel c = channel(intArg(path.substring("/relay/".length()), "id"));
            String turn = q.get("turn");
            if ("on".equals(turn)) c.on = true;
            else if ("off".equals(turn)) c.on = false;
            else if ("toggle".equals(turn)) c.on = !c.on;
            else if (turn != null) throw new IllegalArgumentException("bad turn");
            return "{\"ison\":" + c.on + ",\"has_timer\":false,\"source\":\"http\"}";
        }
        int id = q.containsKey("id") ? intArg(q.get("id"), "id") : 0;
        switch (path) {
            case "/":
                return overview();
            case "/rpc/Switch.GetStatus":
                return gen2Status(channel(id), false);
            case "/rpc/Light.GetStatus":
                return gen2Status(channel(id), true);
            case "/rpc/PM1.GetStatus":
                return gen2Status(channel(id), false);
            case "/rpc/Switch.Set": {
                Channel c = channel(id);
                boolean was = c.on;
                c.on = boolArg(q.get("on"));
                return "{\"was_on\":" + was + "}";
            }
            case "/rpc/Light.Set": {
                Channel c = channel(id);
                if (q.containsKey("on")) c.on = boolArg(q.get("on"));
                if (q.containsKey("brightness")) {
                    int b = intArg(q.get("brightness"), "brightness");
                    if (b < 0 || b > 100) throw new IllegalArgumentException("brightness out of range");
                    c.brightness = b;
                }
                return "null";
            }
            case "/rpc/EM.GetStatus": {
                Channel a = channel(0), b = channel(1), c = channel(2);
                return "{\"id\":" + id
                        + phase("a", a) + phase("b", b) + phase("c", c)
                        + ",\"total_current\":" + fmt((a.power() + b.power() + c.power()) / 230.0)
                        + ",\"total_act_power\":" + fmt(a.power() + b.power() + c.power())
                        + ",\"total_aprt_power\":" + fmt(a.power() + b.power() + c.power()) + "}";
            }
            case "/rpc/Temperature.GetStatus": {
                Channel c = channel(id);
                return "{\"id\":" + id + ",\"tC\":" + fmt(c.tempC) + ",\"tF\":" + fmt(c.tempC * 9 / 5 + 32) + "}";
            }
            default:
                return null;
        }
    }

    static String gen1Status() {
        // Gen1 meters[].total is in watt-minutes, emeters[].total in Wh.
        Channel c0 = channel(0), c1 = channel(1), c2 = channel(2);
        Channel[] three = {c0, c1, c2};
        StringBuilder relays = new StringBuilder(), emeters = new StringBuilder();
        double total = 0;
        for (Channel c : three) {
            if (relays.length() > 0) {
                relays.append(',');
                emeters.append(',');
            }
            relays.append("{\"ison\":").append(c.on).append(",\"has_timer\":false,\"source\":\"http\"}");
            // Voltage is a fixed 230 V, the power factor 1.0 and apparent power equals active
            // power; a real Shelly meter measures each of them.
            emeters.append("{\"power\":").append(fmt(c.power()))
                    .append(",\"voltage\":230.0,\"current\":").append(fmt(c.power() / 230.0))
                    .append(",\"is_valid\":true,\"total\":").append(fmt(c.energyWh))
                    .append(",\"total_returned\":0.0}");
            total += c.power();
        }
        return "{\"relays\":[" + relays + "]"
                + ",\"meters\":[{\"power\":" + fmt(c0.power()) + ",\"is_valid\":true,\"total\":"
                + Math.round(c0.energyWh * 60) + "}]"
                + ",\"emeters\":[" + emeters + "]"
                + ",\"total_power\":" + fmt(total)
                + ",\"temperature\":" + fmt(c0.tempC)
                + ",\"overtemperature\":false}";
    }

    static String gen2Status(Channel c, boolean light) {
        return "{\"id\":" + c.id + ",\"source\":\"http\""
                + ",\"output\":" + c.on
                + (light ? ",\"brightness\":" + c.brightness : "")
                + ",\"apower\":" + fmt(c.power())
                + ",\"voltage\":230.0,\"current\":" + fmt(c.power() / 230.0)
                + ",\"aenergy\":{\"total\":" + fmt(c.energyWh) + "}"
                + ",\"temperature\":{\"tC\":" + fmt(c.tempC) + ",\"tF\":" + fmt(c.tempC * 9 / 5 + 32) + "}}";
    }

    static String phase(String letter, Channel c) {
        return ",\"" + letter + "_current\":" + fmt(c.power() / 230.0)
                + ",\"" + letter + "_voltage\":230.0"
                + ",\"" + letter + "_act_power\":" + fmt(c.power())
                + ",\"" + letter + "_aprt_power\":" + fmt(c.power())
                + ",\"" + letter + "_pf\":1.0";
    }

    static String overview() {
        StringBuilder sb = new StringBuilder("{\"type\":\"shelly-stub\",\"load_w\":" + fmt(loadW) + ",\"channels\":[");
        boolean first = true;
        for (Integer id : channels.keySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append(gen2Status(channel(id), true));
        }
        return sb.append("]}").toString();
    }

    static boolean boolArg(String v) {
        if ("true".equals(v)) return true;
        if ("false".equals(v)) return false;
        throw new IllegalArgumentException("on must be true or false");
    }

    static int intArg(String v, String name) {
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad " + name);
        }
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

    static String fmt(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }
}
