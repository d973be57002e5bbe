// Stand-in for the club's backend and the outside hosts the app calls (Strava, Garmin, SOS service, chat host): in-memory state seeded from seed.json.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** The HTTP side: parsing, routing, answers, uploads. The endpoints are in {@link Api}. */
public class StubServer {

    interface Handler { Object answer(Req r) throws Exception; }

    /** One request: query, form or multipart text fields, uploaded files, JSON body, headers. */
    static class Req {
        String method, path;
        final Map<String, String> q = new HashMap<>(), f = new HashMap<>(), h = new HashMap<>();
        final Map<String, Upload> files = new LinkedHashMap<>();
        JsonObject json = new JsonObject();

        /** The first of the keys found in the query, the form or the JSON body, or "". */
        String p(String... keys) {
            for (String k : keys) {
                String v = q.containsKey(k) ? q.get(k) : f.get(k);
                JsonElement e = json.get(k);
                if (v == null && e != null && !e.isJsonNull()) v = e.isJsonPrimitive() ? e.getAsString() : e.toString();
                if (v != null) return v;
            }
            return "";
        }

        boolean bool(String key) { String v = p(key).trim(); return v.equals("true") || v.equals("1"); }
    }

    static class Upload { String field, filename, type; byte[] data; }

    /** An answer with a status other than 200, or a non-JSON body. */
    static class Answer {
        final int code; final Object body; final String type;
        Answer(int code, Object body) { this(code, body, null); }
        Answer(int code, Object body, String type) { this.code = code; this.body = body; this.type = type; }
    }

    private final HttpServer http;
    private final String base;
    final JsonObject db;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Answer> stored = new HashMap<>();

    public static StubServer start() {
        try {
            return new StubServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        try (InputStream in = StubServer.class.getResourceAsStream("/server/seed.json")) {
            db = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("@/", base)).getAsJsonObject();
        }
        db.add("seq", new JsonObject());
        new Api(this).register(routes);
        http.createContext("/", this::serve);
        http.start();
    }

    /** "http://127.0.0.1:PORT/", the value for the system property quamefen.server. */
    public String baseUrl() { return base; }

    public void stop() { http.stop(0); }

    /** The live state: seed collections plus users, follows, groups, messages, news, bikes, routes, ... */
    public JsonObject state() { return db; }

    /** Rows of one collection of the state, e.g. "users" or "news". */
    public List<JsonObject> rows(String table) { return all(table).collect(Collectors.toList()); }

    /** Bytes of a file stored under /uploads/, or null. */
    public byte[] upload(String name) { Answer a = stored.get(name); return a == null ? null : (byte[]) a.body; }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        form(ex.getRequestURI().getRawQuery(), r.q);
        ex.getRequestHeaders().forEach((k, v) -> r.h.put(k.toLowerCase(Locale.ROOT), v.get(0)));
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = r.h.getOrDefault("content-type", "");
        if (ct.startsWith("multipart/")) multipart(body, ct, r);
        else if (ct.contains("x-www-form-urlencoded")) form(new String(body, StandardCharsets.UTF_8), r.f);
        else if (body.length > 0) {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (e.isJsonObject()) r.json = e.getAsJsonObject();
            } catch (RuntimeException ignored) {
                // not JSON: no fields
            }
        }
        Object out;
        synchronized (db) {
            out = dispatch(r);
        }
        Answer a = out instanceof Answer ? (Answer) out : new Answer(200, out);
        byte[] bytes = a.body instanceof byte[] ? (byte[]) a.body : String.valueOf(a.body).getBytes(StandardCharsets.UTF_8);
        String type = a.type != null ? a.type : a.body instanceof JsonElement ? "application/json; charset=utf-8" : "text/plain; charset=utf-8";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(a.code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Tries the whole path, then the path without its leading segments, so prefixed client bases work too. */
    private Object dispatch(Req r) {
        if (r.path.startsWith("uploads/")) return stored.containsKey(r.path.substring(8)) ? stored.get(r.path.substring(8)) : notFound(r);
        if (r.path.startsWith("img/")) return new Answer(200, png(r.path), "image/png");
        for (String p = r.path; ; p = p.substring(p.indexOf('/') + 1)) {
            Handler h = routes.get(p.matches("activities/\\d+/streams/.*") ? "activities/*/streams" : p.matches("tracks/\\d+\\.gpx") ? "tracks/*" : p);
            if (h != null) {
                try {
                    return h.answer(r);
                } catch (Exception e) {
                    e.printStackTrace();
                    return new Answer(500, o("error", true, "message", String.valueOf(e)));
                }
            }
            if (p.indexOf('/') < 0) return notFound(r);
        }
    }

    private Answer notFound(Req r) {
        System.err.println("StubServer: unknown path " + r.method + " /" + r.path);
        return new Answer(404, o("error", true, "message", "unknown path"));
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: parts with a filename are files, the others text fields. */
    private static void multipart(byte[] body, String ct, Req r) {
        String boundary = ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, sep, headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=\"")) {
                Upload u = new Upload();
                u.field = name;
                u.filename = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                u.type = head.matches("(?is).*content-type:\\s*([^\\r\\n]+).*") ? head.replaceAll("(?is).*content-type:\\s*([^\\r\\n]+).*", "$1").trim() : "";
                u.data = data;
                r.files.put(name, u);
            } else {
                r.f.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Stores an uploaded file and answers its URL under /uploads/. */
    String save(Upload u, String owner) {
        String type = u.type == null || u.type.isEmpty() ? "application/octet-stream" : u.type;
        String ext = type.contains("jpeg") ? ".jpg" : type.contains("png") ? ".png" : type.contains("gif") ? ".gif"
                : type.startsWith("video/") ? "." + type.substring(6).replace("quicktime", "mov") : "";
        String name = next("uploads") + "_" + u.filename.replaceAll("[^A-Za-z0-9._-]", "") + ext;
        stored.put(name, new Answer(200, u.data, type));
        arr("uploads").add(o("name", name, "type", type, "size", u.data.length, "field", u.field, "idusuario", owner, "url", base + "uploads/" + name));
        return base + "uploads/" + name;
    }

    /** A plain picture for seeded image URLs (/img/NAME.png): a colour band taken from the name. */
    private static byte[] png(String name) {
        int w = 240, h = 160, c = name.hashCode();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int shade = (x + y) % 80 < 40 ? 0 : 30;
                raw.write(Math.min(255, ((c >> 16) & 0x7f) + 80 + shade));
                raw.write(Math.min(255, ((c >> 8) & 0x7f) + 80 + shade));
                raw.write(Math.min(255, (c & 0x7f) + 80 + shade));
            }
        }
        try {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                d.write(raw.toByteArray());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(new byte[]{(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(t);
        out.write(data);
        long v = crc.getValue();
        out.write(new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
    }

    // ---- state and JSON helpers ----

    JsonArray arr(String table) {
        if (!db.has(table)) db.add(table, new JsonArray());
        return db.getAsJsonArray(table);
    }

    Stream<JsonObject> all(String table) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr(table)) out.add(e.getAsJsonObject());
        return out.stream();
    }

    JsonObject byId(String table, String id) {
        return all(table).filter(x -> s(x, "id").equals(id)).findFirst().orElse(null);
    }

    /** A new id, above every id already in the table. */
    String next(String table) {
        JsonObject seq = db.getAsJsonObject("seq");
        long n = seq.has(table) ? seq.get(table).getAsLong() : all(table).mapToLong(x -> (long) d(s(x, "id"))).max().orElse(0);
        seq.addProperty(table, n + 1);
        return String.valueOf(n + 1);
    }

    JsonObject insert(String table, JsonObject row) {
        row.addProperty("id", next(table));
        arr(table).add(row);
        return row;
    }

    int remove(String table, Predicate<JsonObject> which) {
        JsonArray a = arr(table);
        int n = 0;
        for (int i = a.size() - 1; i >= 0; i--) if (which.test(a.get(i).getAsJsonObject())) { a.remove(i); n++; }
        return n;
    }

    String base() { return base; }

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], el(kv[i + 1]));
        return j;
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        return new JsonPrimitive(v.toString());
    }

    static JsonArray ja(Stream<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    static String s(JsonObject j, String k) {
        JsonElement e = j == null ? null : j.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double d(String v) {
        try {
            return Double.parseDouble(v.trim().replace(',', '.'));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static JsonElement parse(String text) {
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return JsonNull.INSTANCE;
        }
    }

    static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.isJsonPrimitive() ? x.getAsString() : x.toString());
        return out;
    }

    static String fmt(double v) { return String.format(Locale.ROOT, "%.1f", v); }

    static String date(String pattern, long millis) { return new SimpleDateFormat(pattern, new Locale("es", "ES")).format(millis); }

    static String now() { return date("dd/MM/yyyy HH:mm", System.currentTimeMillis()); }

    static long parseDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.ROOT).parse(text).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    static long startOfToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static String token() { return UUID.randomUUID().toString().replace("-", ""); }

    /** Great-circle distance in km. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double r = Math.toRadians(lat2 - lat1), t = Math.toRadians(lon2 - lon1);
        double a = Math.sin(r / 2) * Math.sin(r / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(t / 2) * Math.sin(t / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Newest first by numeric id, those older than lastId ("0" or "" for the first page), at most size. */
    static List<JsonObject> page(Stream<JsonObject> rows, String lastId, int size) {
        double last = d(lastId);
        return rows.sorted(Comparator.comparingDouble((JsonObject x) -> d(s(x, "id"))).reversed())
                .filter(x -> last <= 0 || d(s(x, "id")) < last).limit(size).collect(Collectors.toList());
    }
}
