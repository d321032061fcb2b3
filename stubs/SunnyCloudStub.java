/*
 * Stand-in for the maker's cloud services that Sunny calls at sunnyhomeonline.url (the
 * "click"/"online" API: data sharing, user check, e-mail, news, daily records) and at
 * sunnyhomecloud.url (inverter settings). Both properties may point at one process.
 *
 *   java stubs/SunnyCloudStub.java PORT user1:token1[,user2:token2...]
 *
 * Only the users and tokens given at start exist. Every call on /data/{user}/..., /emails/{user}/...
 * and /users/{user}/... needs "Authorization: Bearer <token of that user>", otherwise 401.
 * State is kept in memory:
 *   POST /data/{u}/save_data                  JSON array of {dataKey,dataValue,units,...}; each
 *                                             key keeps its latest value (a null value drops it)
 *   GET  /data/{u}/get_all_data/{other}       [{dataKey,dataValue,units},...] that {other} saved;
 *                                             allowed when u == other or u is listed in the
 *                                             "allowed_users" value {other} saved; 404 when
 *                                             {other} saved nothing
 *   GET  /users/{u}/verify_user               200 when the token belongs to u
 *   POST /emails/{u}/send_email               {email,subject,body}: kept and printed
 *   GET  /emails/{u}/send_email               the mails recorded for u
 *   GET  /news/news/latest/timestamp          {"latest_timestamp":...}: the stub's start time, or
 *                                             the time of the last POST /news/news (no token)
 *   GET  /data/{u}/latest_daily_record_date   {"latest_date":"yyyy-MM-dd"} of the newest saved
 *                                             record, {} when there is none
 *   POST /data/{u}/save_daily_record          JSON array of daily records, one kept per "date"
 *   POST /data/{u}/save_inverter_settings     JSON array of {dataKey,dataValue,...}, latest per key
 *   GET  on save_data, save_daily_record and save_inverter_settings shows what u has stored.
 * Only the JDK is used.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SunnyCloudStub {

    static final Map<String, String> tokens = new HashMap<>();
    /** user -> dataKey -> stored entry (save_data). */
    static final Map<String, Map<String, Map<String, Object>>> data = new HashMap<>();
    /** user -> dataKey -> stored entry (save_inverter_settings). */
    static final Map<String, Map<String, Map<String, Object>>> inverterSettings = new HashMap<>();
    /** user -> date -> daily record. */
    static final Map<String, TreeMap<String, Map<String, Object>>> dailyRecords = new HashMap<>();
    /** user -> mails sent. */
    static final Map<String, List<Map<String, Object>>> mails = new HashMap<>();
    static LocalDateTime latestNews = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);

    record Reply(int code, String body) {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/SunnyCloudStub.java PORT user1:token1[,user2:token2...]");
            System.exit(2);
        }
        for (String pair : args[1].split(",")) {
            int colon = pair.indexOf(':');
            if (colon <= 0 || colon == pair.length() - 1) {
                System.err.println("bad user:token pair: " + pair);
                System.exit(2);
            }
            tokens.put(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
        }
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SunnyCloudStub::handle);
        server.start();
        System.out.println("Cloud stub on http://127.0.0.1:" + port + " for users " + tokens.keySet());
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        Reply reply;
        try {
            synchronized (SunnyCloudStub.class) {
                reply = route(method, path, bearer, body);
            }
        } catch (IllegalArgumentException e) {
            reply = new Reply(400, error("bad request: " + e.getMessage()));
        }
        System.out.println(method + " " + path + " (" + body.length() + " bytes) -> " + reply.code());
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(reply.code(), bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static Reply route(String method, String path, String bearer, String body) {
        String[] p = path.substring(1).split("/");
        if (path.equals("/news/news/latest/timestamp") && method.equals("GET")) {
            return ok(Map.of("latest_timestamp", latestNews.toString()));
        }
        if (path.equals("/news/news") && method.equals("POST")) {
            latestNews = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
            System.out.println("NEWS published at " + latestNews);
            return ok(Map.of("latest_timestamp", latestNews.toString()));
        }
        if (p.length < 3 || !List.of("data", "users", "emails").contains(p[0])) {
            return new Reply(404, error("not found"));
        }
        String user = p[1];
        if (!tokens.containsKey(user) || !tokens.get(user).equals(bearer)) {
            return new Reply(401, error("invalid user or token"));
        }
        String op = p[0] + "/" + p[2] + (p.length > 3 ? "/*" : "") + " " + method;
        switch (op) {
            case "users/verify_user GET":
                return ok(Map.of("user", user, "verified", true));
            case "data/save_data POST":
                return ok(Map.of("saved", mergeByKey(data, user, body)));
            case "data/save_data GET":
                return ok(new ArrayList<>(data.getOrDefault(user, Map.of()).values()));
            case "data/save_inverter_settings POST":
                return ok(Map.of("saved", mergeByKey(inverterSettings, user, body)));
            case "data/save_inverter_settings GET":
                return ok(new ArrayList<>(inverterSettings.getOrDefault(user, Map.of()).values()));
            case "data/get_all_data/* GET":
                return allData(user, p[3]);
            case "data/save_daily_record POST": {
                TreeMap<String, Map<String, Object>> records = dailyRecords.computeIfAbsent(user, u -> new TreeMap<>());
                int n = 0;
                for (Object o : array(body)) {
                    Map<String, Object> rec = object(o);
                    if (!(rec.get("date") instanceof String date)) throw new IllegalArgumentException("record without date");
                    records.put(date, rec);
                    n++;
                }
                System.out.println("DAILY RECORDS " + user + ": " + n + " saved, dates " + records.keySet());
                return ok(Map.of("saved", n));
            }
            case "data/save_daily_record GET":
                return ok(new ArrayList<>(dailyRecords.getOrDefault(user, new TreeMap<>()).values()));
            case "data/latest_daily_record_date GET": {
                TreeMap<String, Map<String, Object>> records = dailyRecords.get(user);
                return records == null || records.isEmpty() ? ok(Map.of()) : ok(Map.of("latest_date", records.lastKey()));
            }
            case "emails/send_email POST": {
                Map<String, Object> mail = object(new Json(body).parse());
                for (String f : List.of("email", "subject", "body")) {
                    if (!(mail.get(f) instanceof String)) throw new IllegalArgumentException("missing " + f);
                }
                Map<String, Object> kept = new LinkedHashMap<>(mail);
                kept.put("received", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
                List<Map<String, Object>> list = mails.computeIfAbsent(user, u -> new ArrayList<>());
                list.add(kept);
                System.out.println("MAIL #" + list.size() + " from " + user + " to " + mail.get("email")
                        + "\n  Subject: " + mail.get("subject") + "\n  " + String.valueOf(mail.get("body")).replace("\n", "\n  "));
                return ok(Map.of("status", "sent", "id", list.size()));
            }
            case "emails/send_email GET":
                return ok(mails.getOrDefault(user, List.of()));
            default:
                return new Reply(404, error("not found"));
        }
    }

    static Reply allData(String user, String other) {
        Map<String, Map<String, Object>> saved = data.get(other);
        if (saved == null) return new Reply(404, error("no data for " + other));
        if (!user.equals(other)) {
            Map<String, Object> allowed = saved.get("allowed_users");
            List<String> names = new ArrayList<>();
            if (allowed != null && allowed.get("dataValue") != null) {
                for (String s : String.valueOf(allowed.get("dataValue")).split(",")) names.add(s.trim());
            }
            if (!names.contains(user)) return new Reply(403, error(other + " does not share data with " + user));
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> e : saved.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("dataKey", e.get("dataKey"));
            m.put("dataValue", e.get("dataValue"));
            m.put("units", e.get("units") == null ? "" : e.get("units"));
            out.add(m);
        }
        return ok(out);
    }

    /** Keeps the latest entry per dataKey; an entry with a null or missing dataValue removes it. */
    static int mergeByKey(Map<String, Map<String, Map<String, Object>>> store, String user, String body) {
        Map<String, Map<String, Object>> byKey = store.computeIfAbsent(user, u -> new TreeMap<>());
        int n = 0;
        for (Object o : array(body)) {
            Map<String, Object> e = object(o);
            if (!(e.get("dataKey") instanceof String key)) throw new IllegalArgumentException("entry without dataKey");
            if (e.get("dataValue") == null) byKey.remove(key);
            else byKey.put(key, e);
            n++;
        }
        return n;
    }

    static List<Object> array(String body) {
        Object o = new Json(body).parse();
        if (!(o instanceof List<?> l)) throw new IllegalArgumentException("expected a JSON array");
        return new ArrayList<>(l);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object o) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("expected a JSON object");
        return (Map<String, Object>) o;
    }

    static Reply ok(Object o) {
        return new Reply(200, Json.write(o));
    }

    static String error(String message) {
        return Json.write(Map.of("detail", message));
    }

    /** Small JSON reader/writer: objects, arrays, strings, numbers, true, false, null. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object parse() {
            Object v = value();
            ws();
            if (i != s.length()) throw new IllegalArgumentException("trailing text at " + i);
            return v;
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (peek('}')) return m;
                do {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                } while (peek(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (peek(']')) return l;
                do {
                    l.add(value());
                    ws();
                } while (peek(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            try {
                return new BigDecimal(s.substring(start, i));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad value at " + start);
            }
        }

        boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!peek(c)) throw new IllegalArgumentException("expected '" + c + "' at " + i);
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw new IllegalArgumentException("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> {
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> sb.append(e);
                }
            }
        }

        static String write(Object o) {
            if (o == null) return "null";
            if (o instanceof String str) {
                StringBuilder sb = new StringBuilder("\"");
                for (char c : str.toCharArray()) {
                    switch (c) {
                        case '"' -> sb.append("\\\"");
                        case '\\' -> sb.append("\\\\");
                        case '\n' -> sb.append("\\n");
                        case '\r' -> sb.append("\\r");
                        case '\t' -> sb.append("\\t");
                        default -> {
                            if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                            else sb.append(c);
                        }
                    }
                }
                return sb.append('"').toString();
            }
            if (o instanceof Map<?, ?> m) {
                StringBuilder sb = new StringBuilder("{");
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
                }
                return sb.append('}').toString();
            }
            if (o instanceof List<?> l) {
                StringBuilder sb = new StringBuilder("[");
                for (Object v : l) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append(write(v));
                }
                return sb.append(']').toString();
            }
            return o.toString();
        }
    }
}
