/*
 * Stand-in for the Solax Wi-Fi dongle's local API (HTTP on the dongle's address), for an X3 Hybrid
 * G4 inverter or for a C3 (X3-EVC) wallbox, as called by DataCollectorInverterSolaxApi,
 * SolaxWallboxCollector and LanScannerService.
 *
 *   java stubs/SolaxDongleStub.java PORT PASSWORD [inverter|wallbox] [SERIAL]
 *
 * Listens on 127.0.0.1:PORT. POST / with the form optType=ReadRealTimeData|ReadSetData&pwd=...
 *   ReadRealTimeData  {"sn":..,"ver":..,"type":..,"Data":[..],"Information":[..]}
 *                     inverter: numeric type 14, serial at Information[2] (default H34A10STUB0001)
 *                     wallbox:  textual type, serial at Information[3] (default C311STUB0001)
 *   ReadSetData       (inverter) a top-level array: the settings image, index = holding register
 *   a wrong password  answers {"status":-1,message:"failed"}, the text the LAN scanner looks for.
 * Data holds raw 16-bit words (signed values as two's complement, 32-bit values low word first).
 *
 * State evolves with the wall clock on every request:
 *   inverter  PV follows the sun (06:00-20:00) with drifting clouds, the house load drifts, the
 *             10 kWh battery takes the surplus or covers the deficit (5 kW, SoC 10-100 %), the grid
 *             gets the rest; the energy counters grow and the daily ones restart at midnight. The
 *             run mode is 9 (idle) while neither PV nor the battery gives or takes power, else 2.
 *   wallbox   repeating sessions from start: 1 min preparing, 30 min charging (3 x 16 A), 2 min
 *             finishing, 10 min available; session and total energy and duration grow.
 * Only the JDK is used.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class SolaxDongleStub {

    static String password;
    static boolean wallbox;
    static String serial;
    static String dongleSn;
    static final Random random = new Random();

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/SolaxDongleStub.java PORT PASSWORD [inverter|wallbox] [SERIAL]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        password = args[1];
        wallbox = args.length > 2 && args[2].equalsIgnoreCase("wallbox");
        serial = args.length > 3 ? args[3] : (wallbox ? "C311STUB0001" : "H34A10STUB0001");
        dongleSn = "SWSTUB" + port;

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SolaxDongleStub::handle);
        server.start();
        System.out.println("Solax dongle stand-in (" + (wallbox ? "wallbox" : "inverter") + " " + serial
                + ") on http://127.0.0.1:" + port + "/");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestMethod().equals("POST")) {
                reply(exchange, 405, "");
                return;
            }
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String optType = form.getOrDefault("optType", "");
            System.out.println("POST optType=" + optType);
            if (!password.equals(form.get("pwd"))) {
                reply(exchange, 200, "{\"status\":-1,message:\"failed\"}");
                return;
            }
            if (optType.equals("ReadRealTimeData")) {
                reply(exchange, 200, wallbox ? charger.realTimeData() : inverter.realTimeData());
            } else if (optType.equals("ReadSetData") && !wallbox) {
                reply(exchange, 200, inverter.setData());
            } else {
                reply(exchange, 200, "{\"status\":-1,message:\"unknown optType\"}");
            }
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** A signed value as a 16-bit word. */
    static int s16(double v) {
        return ((int) Math.round(v)) & 0xFFFF;
    }

    /** A 32-bit value into data[i] (low word) and data[i + 1] (high word). */
    static void put32(int[] data, int i, double v) {
        long raw = Math.round(v);
        data[i] = (int) (raw & 0xFFFF);
        data[i + 1] = (int) ((raw >> 16) & 0xFFFF);
    }

    static String array(int[] data) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < data.length; i++) {
            sb.append(i == 0 ? "" : ",").append(data[i]);
        }
        return sb.append(']').toString();
    }

    static double drift(double value, double step, double min, double max) {
        return Math.max(min, Math.min(max, value + (random.nextDouble() * 2 - 1) * step));
    }

    // ---------------------------------------------------------------- inverter (X3 Hybrid G4)

    static final Inverter inverter = new Inverter();

    static class Inverter {
        static final double PEAK_W = 8000;
        static final double BATTERY_WH = 10_000;
        static final double BATTERY_MAX_W = 5000;

        long lastMs = System.currentTimeMillis();
        LocalDate day = LocalDate.now();
        double cloud = 0.2;
        double loadW = 600;
        double soc = 55;
        double pvW, batteryW, gridW, acW;
        // Energy counters in Wh
        double yieldTotal = 12_345_600, yieldToday;
        double pvTotal = 13_010_400, pvToday;
        double batteryChargeTotal = 2_104_300, batteryChargeToday;
        double batteryDischargeTotal = 1_987_100, batteryDischargeToday;
        double epsTotal = 1_200, epsToday;
        double feedinTotal = 6_543_210, feedinToday;
        double consumeTotal = 4_321_090, consumeToday;

        /** The settings image (index = holding register); nothing writes it locally. */
        final int[] settings = new int[400];

        Inverter() {
            settings[139] = 0;        // work mode: self use
            settings[140] = 0;        // manual mode: stop
            settings[144] = 250;      // battery charge max current 25.0 A
            settings[145] = 250;      // battery discharge max current 25.0 A
            settings[148] = 10;       // self use discharge min SoC
            settings[149] = 0;        // self use night charge
            settings[150] = 100;
            settings[151] = 100;
            settings[152] = 10;
            settings[153] = 100;
            settings[154] = 30;
            settings[155] = 0x0000;   // charge period 1 00:00 - 07:00 (hour low byte, minute high)
            settings[156] = 0x0007;
            settings[157] = 0x0000;   // discharge period 1 00:00 - 23:59
            settings[158] = 0x3B17;
            settings[165] = 20;
            settings[166] = 10;
            settings[167] = 100;
            settings[182] = 10000;    // export limit W
            settings[336] = 90;
            settings[337] = 20;
        }

        void update() {
            long now = System.currentTimeMillis();
            double dt = Math.min(60, (now - lastMs) / 1000.0);
            lastMs = now;
            if (!LocalDate.now().equals(day)) {
                day = LocalDate.now();
                yieldToday = pvToday = batteryChargeToday = batteryDischargeToday = epsToday = feedinToday = consumeToday = 0;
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
            soc = Math.max(0, Math.min(100, soc + batteryW * dt / 3600 / BATTERY_WH * 100));
            gridW = pvW - loadW - batteryW;
            acW = pvW - batteryW;

            double h = dt / 3600;
            yieldTotal += Math.max(acW, 0) * h;
            yieldToday += Math.max(acW, 0) * h;
            pvTotal += pvW * h;
            pvToday += pvW * h;
            if (batteryW > 0) {
                batteryChargeTotal += batteryW * h;
                batteryChargeToday += batteryW * h;
            } else {
                batteryDischargeTotal += -batteryW * h;
                batteryDischargeToday += -batteryW * h;
            }
            if (gridW > 0) {
                feedinTotal += gridW * h;
                feedinToday += gridW * h;
            } else {
                consumeTotal += -gridW * h;
                consumeToday += -gridW * h;
            }
        }

        String realTimeData() {
            update();
            int[] d = new int[300];
            for (int phase = 0; phase < 3; phase++) {
                double volts = 230 + (random.nextDouble() * 2 - 1) * 2;
                double watts = acW / 3;
                d[phase] = (int) Math.round(volts * 10);
                d[3 + phase] = s16(watts / volts * 10);
                d[6 + phase] = s16(watts);
                d[16 + phase] = (int) Math.round((50 + (random.nextDouble() * 2 - 1) * 0.03) * 100);
            }
            double[] share = {0.55, 0.45};
            for (int pv = 0; pv < 2; pv++) {
                double watts = pvW * share[pv];
                double volts = watts > 0 ? 360 + 40 * watts / (Inverter.PEAK_W / 2) : 0;
                d[10 + pv] = (int) Math.round(volts * 10);
                d[12 + pv] = volts > 0 ? (int) Math.round(watts / volts * 10) : 0;
                d[14 + pv] = (int) Math.round(watts);
            }
            d[19] = pvW == 0 && batteryW == 0 ? 9 : 2;              // run mode: idle with no power to convert, else normal
            put32(d, 34, gridW);                                    // feed-in power, + export
            double batteryVolts = 300 + soc * 0.5;
            d[39] = (int) Math.round(batteryVolts * 100);
            d[40] = s16(batteryW / batteryVolts * 100);
            d[41] = s16(batteryW);
            d[47] = s16(loadW);
            d[54] = s16(28 + Math.abs(acW) / 500);                  // radiator temperature
            put32(d, 68, yieldTotal / 100);
            d[70] = (int) Math.round(yieldToday / 100);
            put32(d, 74, batteryDischargeTotal / 100);
            put32(d, 76, batteryChargeTotal / 100);
            d[78] = (int) Math.round(batteryDischargeToday / 100);
            d[79] = (int) Math.round(batteryChargeToday / 100);
            put32(d, 80, pvTotal / 100);
            d[82] = (int) Math.round(pvToday / 100);
            put32(d, 83, epsTotal / 100);
            d[85] = (int) Math.round(epsToday / 100);
            put32(d, 86, feedinTotal / 10);
            put32(d, 88, consumeTotal / 10);
            put32(d, 90, feedinToday / 10);
            put32(d, 92, consumeToday / 10);
            d[103] = (int) Math.round(soc);
            d[105] = s16(22 + Math.abs(batteryW) / 1000);
            d[106] = (int) Math.round(soc / 100 * BATTERY_WH / 100);
            return "{\"sn\":\"" + dongleSn + "\",\"ver\":\"3.008.10\",\"type\":14,\"Data\":" + array(d)
                    + ",\"Information\":[" + String.format(java.util.Locale.ROOT, "%.3f", PEAK_W / 1000)
                    + ",14,\"" + serial + "\",8,1.35,0.00,1.32,0.00,0.00,1]}";
        }

        String setData() {
            return array(settings);
        }
    }

    // ---------------------------------------------------------------- wallbox (C3, X3-EVC)

    static final Charger charger = new Charger();

    static class Charger {
        static final long PREPARING_S = 60, CHARGING_S = 30 * 60, FINISHING_S = 2 * 60, AVAILABLE_S = 10 * 60;
        static final long CYCLE_S = PREPARING_S + CHARGING_S + FINISHING_S + AVAILABLE_S;

        final long startMs = System.currentTimeMillis();
        long lastMs = startMs;
        double houseW = 500;
        double sessionWh, totalWh = 1_234_500;
        double sessionS;
        int state;
        double powerW;

        void update() {
            long now = System.currentTimeMillis();
            double dt = Math.min(60, (now - lastMs) / 1000.0);
            lastMs = now;
            long inCycle = ((now - startMs) / 1000) % CYCLE_S;
            int previous = state;
            if (inCycle < PREPARING_S) {
                state = 1;
            } else if (inCycle < PREPARING_S + CHARGING_S) {
                state = 2;
            } else if (inCycle < PREPARING_S + CHARGING_S + FINISHING_S) {
                state = 3;
            } else {
                state = 0;
            }
            if (state == 1 && previous != 1) {
                sessionWh = 0;
                sessionS = 0;
            }
            if (state == 2) {
                // 16 A per phase, with a one-minute ramp at the session start
                double ramp = Math.min(1, (inCycle - PREPARING_S) / 60.0 + 0.1);
                powerW = 3 * 230 * 16 * ramp * (0.97 + random.nextDouble() * 0.03);
                sessionS += dt;
            } else {
                powerW = 0;
            }
            sessionWh += powerW * dt / 3600;
            totalWh += powerW * dt / 3600;
            houseW = drift(houseW, 100, 200, 3000);
        }

        String realTimeData() {
            update();
            int[] d = new int[100];
            d[0] = state;
            d[1] = 0;                                               // work mode: fast
            double externalTotal = 0;
            for (int phase = 0; phase < 3; phase++) {
                double volts = 230 + (random.nextDouble() * 2 - 1) * 2;
                double watts = powerW / 3;
                d[2 + phase] = (int) Math.round(volts * 100);
                d[5 + phase] = (int) Math.round(watts / volts * 100);
                d[8 + phase] = (int) Math.round(watts);
                double external = watts + houseW / 3;               // grid import seen by the CT
                d[16 + phase] = s16(external / volts * 100);
                d[19 + phase] = s16(external);
                externalTotal += external;
            }
            d[11] = (int) Math.round(powerW);
            d[12] = (int) Math.round(sessionWh / 100);
            put32(d, 14, totalWh / 100);
            d[22] = s16(externalTotal);
            d[24] = s16(25 + 15 * powerW / 11040);
            d[25] = s16(32 + 10 * powerW / 11040);
            d[26] = 0;                                              // OCPP offline mode
            d[27] = 11;                                             // 11 kW model
            d[28] = 3;                                              // three-phase
            d[29] = 1;                                              // charger type
            put32(d, 80, sessionS);
            return "{\"SN\":\"" + dongleSn + "\",\"ver\":\"3.004.11\",\"type\":\"X3-EVC\",\"Data\":" + array(d)
                    + ",\"Information\":[11.000,4,\"X3-EVC-11K\",\"" + serial + "\",1.06,1.12,0.00,0.00,0.00,1]}";
        }
    }
}
