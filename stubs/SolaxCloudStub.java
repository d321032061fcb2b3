/*
 * Stand-in for the Solax cloud real-time API (the inverter's cloudUrl), as read by
 * DataCollectorSolaxCloud.
 *
 *   java stubs/SolaxCloudStub.java PORT TOKEN DONGLE_SN
 *
 * Listens on 127.0.0.1:PORT. GET /<any path>?tokenId=TOKEN&sn=DONGLE_SN (the token may also come
 * as a tokenId header) answers
 *   {"success":true,"exception":"Query success!","result":{"inverterSN":..,"sn":..,"acpower":..,
 *    "yieldtoday":..,"yieldtotal":..,"feedinpower":..,"feedinenergy":..,"consumeenergy":..,
 *    "feedinpowerM2":..,"soc":..,"peps1":..,"peps2":..,"peps3":..,"inverterType":"14",
 *    "inverterStatus":..,"uploadTime":"yyyy-MM-dd HH:mm:ss","batPower":..,"powerdc1":..,
 *    "powerdc2":..,"powerdc3":..,"powerdc4":..,"batStatus":..}}
 * A wrong token or sn answers {"success":false,"exception":"...","result":null}.
 *
 * State evolves with the wall clock on every request: PV follows the sun (06:00-20:00) with
 * drifting clouds, the house load drifts, a 10 kWh battery takes the surplus or covers the deficit,
 * the grid gets the rest (feedinpower > 0 is export); energies in kWh grow and yieldtoday restarts
 * at midnight. inverterStatus is 100 + the run mode: 109 (idle) while neither PV nor the battery
 * gives or takes power, else 102 (normal); batStatus is "0" while the battery charges or
 * discharges, "1" while it rests. Only the JDK is used.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class SolaxCloudStub {

    static final double PEAK_W = 8000;
    static final double BATTERY_WH = 10_000;
    static final double BATTERY_MAX_W = 5000;

    static String token;
    static String dongleSn;
    static final String inverterSn = "H34A10CLOUD001";
    static final Random random = new Random();

    static long lastMs = System.currentTimeMillis();
    static LocalDate day = LocalDate.now();
    static double cloud = 0.2, loadW = 600, soc = 60;
    static double pvW, batteryW, gridW, acW;
    static double yieldTodayWh, yieldTotalWh = 12_345_600, feedinWh = 6_543_210, consumeWh = 4_321_090;

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java stubs/SolaxCloudStub.java PORT TOKEN DONGLE_SN");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        token = args[1];
        dongleSn = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SolaxCloudStub::handle);
        server.start();
        System.out.println("Solax cloud stand-in on http://127.0.0.1:" + port + "/ (sn " + dongleSn + ")");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String tokenId = query.getOrDefault("tokenId", exchange.getRequestHeaders().getFirst("tokenId"));
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " sn=" + query.get("sn"));
            String body;
            if (!token.equals(tokenId)) {
                body = "{\"success\":false,\"exception\":\"Token is invalid!\",\"result\":null}";
            } else if (!dongleSn.equals(query.get("sn"))) {
                body = "{\"success\":false,\"exception\":\"Query failed: no such registration No.\",\"result\":null}";
            } else {
                update();
                body = "{\"success\":true,\"exception\":\"Query success!\",\"result\":" + result() + "}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    static double drift(double value, double step, double min, double max) {
        return Math.max(min, Math.min(max, value + (random.nextDouble() * 2 - 1) * step));
    }

    static void update() {
        long now = System.currentTimeMillis();
        double h = Math.min(60, (now - lastMs) / 1000.0) / 3600;
        lastMs = now;
        if (!LocalDate.now().equals(day)) {
            day = LocalDate.now();
            yieldTodayWh = 0;
        }
        double hour = LocalTime.now().toSecondOfDay() / 3600.0;
        double sun = Math.max(0, Math.sin(Math.PI * (hour - 6) / 14));
        cloud = drift(cloud, 0.05, 0, 1);
        loadW = drift(loadW, 150, 250, 4000);
        pvW = PEAK_W * sun * (1 - 0.7 * cloud);
        double surplus = pvW - loadW;
        if (surplus > 0 && soc < 100) {
            batteryW = Math.min(surplus, BATTERY_MAX_W);
        } else if (surplus < 0 && soc > 10) {
            batteryW = -Math.min(-surplus, BATTERY_MAX_W);
        } else {
            batteryW = 0;
        }
        soc = Math.max(0, Math.min(100, soc + batteryW * h / BATTERY_WH * 100));
        gridW = pvW - loadW - batteryW;
        acW = pvW - batteryW;
        yieldTodayWh += Math.max(acW, 0) * h;
        yieldTotalWh += Math.max(acW, 0) * h;
        if (gridW > 0) {
            feedinWh += gridW * h;
        } else {
            consumeWh += -gridW * h;
        }
    }

    static String result() {
        return String.format(Locale.ROOT, "{\"inverterSN\":\"%s\",\"sn\":\"%s\",\"acpower\":%.1f,\"yieldtoday\":%.1f,"
                        + "\"yieldtotal\":%.1f,\"feedinpower\":%.1f,\"feedinenergy\":%.2f,\"consumeenergy\":%.2f,"
                        + "\"feedinpowerM2\":0.0,\"soc\":%.1f,\"peps1\":0.0,\"peps2\":0.0,\"peps3\":0.0,"
                        + "\"inverterType\":\"14\",\"inverterStatus\":\"%d\",\"uploadTime\":\"%s\",\"batPower\":%.1f,"
                        + "\"powerdc1\":%.1f,\"powerdc2\":%.1f,\"powerdc3\":0.0,\"powerdc4\":0.0,\"batStatus\":\"%d\"}",
                inverterSn, dongleSn, acW, yieldTodayWh / 1000, yieldTotalWh / 1000, gridW, feedinWh / 1000,
                consumeWh / 1000, Math.floor(soc), pvW == 0 && batteryW == 0 ? 109 : 102, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                batteryW, pvW * 0.55, pvW * 0.45, batteryW == 0 ? 1 : 0);
    }
}
