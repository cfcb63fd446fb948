// Stand-in for the app's REST server, for local runs and tests. It is not the real server.
package restserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Small in-memory server for the app's IRestInterface. Every request is a POST whose body is the
 * app's WrappedRequest JSON: {"uuid", "json_data", "is_zipped"}; when zipped, json_data is Base64
 * (Android DEFAULT flags: standard alphabet, padded, with line breaks) of gzip of the JSON. Answers
 * are plain JSON. State is seeded from a data file (see {@link #DEFAULT_SEED}).
 */
public class RestServer {

    public static final int DEFAULT_PORT = 8089;
    /** Relative to the working directory; the system property restserver.seed overrides it. */
    public static final String DEFAULT_SEED = "stubs/rest-server/seed.json";
    public static final int PAGE_SIZE = 10;

    // Result codes, as in the app's ResultCodes.
    public static final int OK = 0;
    public static final int SERVER_ERROR = 1;
    public static final int SHOP_REMOVED = 2;
    public static final int SHOP_OUTSIDE_OF_HUNGARY = 3;
    public static final int USER_BANNED = 4;

    // Hungary's bounding box.
    public static final double MIN_LAT = 45.737, MAX_LAT = 48.585;
    public static final double MIN_LNG = 16.113, MAX_LNG = 22.897;

    /** Fixed width, so last_mod values sort as text; "2000-01-01 00:00:00.0" sorts before all. */
    private static final DateTimeFormatter LAST_MOD_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private static final Gson GSON = new Gson();

    public static class Category {
        public int id;
        public String name;
        @SerializedName("name_en")
        public String nameEn;
        public String normalized;
        @SerializedName("normalized_en")
        public String normalizedEn;
    }

    public static class Shop {
        @SerializedName("server_id")
        public int serverId;
        public double lat;
        public double lng;
        public String name;
        public String address;
        @SerializedName("vote_up")
        public int voteUp;
        @SerializedName("vote_down")
        public int voteDown;
        public Category category;
        @SerializedName("opening_hours_zipped")
        public String openingHoursZipped;
        /** false once the shop is removed; clients delete such shops. */
        @SerializedName("is_good")
        public boolean isGood = true;
        public int version;
        @SerializedName("last_mod")
        public String lastMod;
        /** uuid to +1 or -1: each uuid's one counted vote. */
        public transient Map<String, Integer> votes = new HashMap<>();
    }

    public static class DuplicateReport {
        public final String uuid;
        public final int shopId;

        DuplicateReport(String uuid, int shopId) {
            this.uuid = uuid;
            this.shopId = shopId;
        }
    }

    /** One uploaded Logging.LogItem with the uploader's uuid. */
    public static class UploadedLog {
        public String uuid;
        public String event;
        public String date;
        public String params;
        @SerializedName("extra_params")
        public String extraParams;
    }

    /** Shape of the seed file. */
    private static class Seed {
        List<Category> categories;
        List<Shop> shops;
        Map<String, String> info;
        @SerializedName("banned_uuids")
        List<String> bannedUuids;
    }

    private final HttpServer server;
    private final Map<Integer, Category> categories = new LinkedHashMap<>();
    private final Map<Integer, Shop> shops = new LinkedHashMap<>();
    private final Map<String, String> info = new HashMap<>();
    private final Set<String> bannedUuids = new LinkedHashSet<>();
    private final List<DuplicateReport> duplicateReports = new ArrayList<>();
    private final List<UploadedLog> uploadedLogs = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private volatile boolean failing;

    public RestServer(int port, String seedPath) throws IOException {
        loadSeed(seedPath);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1 with the default seed; port 0 picks a free port. */
    public static RestServer start(int port) throws IOException {
        RestServer s = new RestServer(port, System.getProperty("restserver.seed", DEFAULT_SEED));
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        RestServer s = start(port);
        System.out.println("RestServer on http://127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }

    // ---- state for tests (live objects: synchronize on the server when reading during calls) ----

    public synchronized Map<Integer, Shop> getShops() {
        return shops;
    }

    public synchronized List<DuplicateReport> getDuplicateReports() {
        return new ArrayList<>(duplicateReports);
    }

    public synchronized List<UploadedLog> getUploadedLogs() {
        return new ArrayList<>(uploadedLogs);
    }

    /** Decoded paths of all requests received, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public synchronized void setInfo(String lang, String text) {
        info.put(lang, text);
    }

    /** Marks a shop removed and bumps its last_mod, so the next refresh tells clients. */
    public synchronized void removeShop(int id) {
        Shop s = shops.get(id);
        if (s != null) {
            s.isGood = false;
            s.version++;
            s.lastMod = nextLastMod();
        }
    }

    /** While true, every request answers HTTP 500. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    // ---- seed ----

    private void loadSeed(String seedPath) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        Seed seed = GSON.fromJson(text, Seed.class);
        for (Category c : seed.categories) {
            if (c.normalized == null) c.normalized = normalize(c.name);
            if (c.normalizedEn == null) c.normalizedEn = normalize(c.nameEn);
            categories.put(c.id, c);
        }
        for (Shop s : seed.shops) {
            s.category = categories.get(s.category.id);
            s.votes = new HashMap<>();
            shops.put(s.serverId, s);
        }
        if (seed.info != null) info.putAll(seed.info);
        if (seed.bannedUuids != null) bannedUuids.addAll(seed.bannedUuids);
    }

    static String normalize(String s) {
        if (s == null) return null;
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (failing) {
                send(ex, 500, "{\"error\":\"failing\"}");
                return;
            }
            String[] p = ex.getRequestURI().getRawPath().split("/");
            for (int i = 0; i < p.length; i++) {
                p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            JsonObject answer;
            synchronized (this) {
                requests.add(String.join("/", p));
                String uuid = "";
                JsonElement data = null;
                if (body.length > 0) {
                    JsonElement req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                    if (req.isJsonObject() && req.getAsJsonObject().has("json_data")) {
                        JsonObject w = req.getAsJsonObject();
                        uuid = w.has("uuid") && !w.get("uuid").isJsonNull() ? w.get("uuid").getAsString() : "";
                        data = unwrap(w);
                    } else {
                        data = req;
                    }
                }
                answer = route(p, uuid, data);
            }
            if (answer == null) {
                send(ex, 404, "{\"error\":\"not found\"}");
            } else {
                send(ex, 200, GSON.toJson(answer));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private static JsonElement unwrap(JsonObject w) throws IOException {
        JsonElement jd = w.get("json_data");
        if (jd.isJsonNull()) return null;
        String json = jd.getAsString();
        if (w.has("is_zipped") && w.get("is_zipped").getAsBoolean()) {
            // The MIME decoder skips the line breaks Android's Base64.DEFAULT inserts.
            byte[] zipped = Base64.getMimeDecoder().decode(json);
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return JsonParser.parseString(json);
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** p[0] is "" (the path starts with '/'). Returns null for an unknown path. */
    private JsonObject route(String[] p, String uuid, JsonElement data) {
        String path = p.length > 2 ? p[1] + "/" + p[2] : "";
        if (path.equals("shops/get") && p.length == 5) return getShops(p[4]);
        if (path.equals("infomsg/get") && p.length == 4) return getInfo(p[3]);
        if (path.equals("shop/insertnew") && p.length == 3) return postShop(uuid, null, data);
        if (path.equals("shop/update") && p.length == 4) return postShop(uuid, Integer.parseInt(p[3]), data);
        if (path.equals("shop/vote") && p.length == 4) return vote(uuid, Integer.parseInt(p[3]), data);
        if (path.equals("shop/report_duplicate") && p.length == 4) return reportDuplicate(uuid, Integer.parseInt(p[3]));
        if (path.equals("log/upload") && p.length == 3) return uploadLog(uuid, data);
        return null;
    }

    // ---- endpoints ----

    private JsonObject getShops(String fromDate) {
        List<Shop> changed = new ArrayList<>();
        for (Shop s : shops.values()) {
            if (s.lastMod != null && s.lastMod.compareTo(fromDate) > 0) changed.add(s);
        }
        changed.sort((a, b) -> a.lastMod.compareTo(b.lastMod));
        JsonObject cats = new JsonObject();
        for (Category c : categories.values()) cats.add("id" + c.id, GSON.toJsonTree(c));
        JsonObject o = new JsonObject();
        o.add("shops", GSON.toJsonTree(changed.subList(0, Math.min(PAGE_SIZE, changed.size()))));
        o.addProperty("update_count", changed.size());
        o.add("categories", cats);
        return o;
    }

    private JsonObject getInfo(String lang) {
        String other = "hu".equals(lang) ? "en" : "hu";
        String text = info.get("hu".equals(lang) ? "hu" : "en");
        if (text == null) text = info.get(other);
        JsonObject o = new JsonObject();
        if (text != null) o.addProperty("info", text);
        return o;
    }

    /** Insert when id is null, else update. */
    private JsonObject postShop(String uuid, Integer id, JsonElement data) {
        if (bannedUuids.contains(uuid)) return code(USER_BANNED);
        Shop old = null;
        if (id != null) {
            old = shops.get(id);
            if (old == null || !old.isGood) return gone(id);
        }
        if (data == null || !data.isJsonObject()) return code(SERVER_ERROR);
        JsonObject in = data.getAsJsonObject();
        double lat = in.get("lat").getAsDouble();
        double lng = in.get("lng").getAsDouble();
        if (lat < MIN_LAT || lat > MAX_LAT || lng < MIN_LNG || lng > MAX_LNG) {
            return code(SHOP_OUTSIDE_OF_HUNGARY);
        }
        Category cat = null;
        if (in.has("category") && in.get("category").isJsonObject()) {
            cat = categories.get(in.getAsJsonObject("category").get("id").getAsInt());
        }
        String name = str(in, "name");
        String address = str(in, "address");
        if (cat == null || name == null || name.isEmpty() || address == null) return code(SERVER_ERROR);

        Shop s = old;
        if (s == null) {
            s = new Shop();
            s.serverId = shops.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
            shops.put(s.serverId, s);
        }
        s.lat = lat;
        s.lng = lng;
        s.name = name;
        s.address = address;
        s.category = cat;
        s.openingHoursZipped = zipOpenings(in);
        s.version++;
        s.lastMod = nextLastMod();
        return shopResult(OK, s);
    }

    private JsonObject vote(String uuid, int id, JsonElement data) {
        if (bannedUuids.contains(uuid)) return code(USER_BANNED);
        Shop s = shops.get(id);
        if (s == null || !s.isGood) return gone(id);
        int dir = data == null ? 0 : Integer.signum(data.getAsInt());
        if (dir == 0) return code(SERVER_ERROR);
        Integer prev = s.votes.put(uuid, dir);
        if (prev == null || prev != dir) {
            if (prev != null) {
                if (prev > 0) s.voteUp--; else s.voteDown--;
            }
            if (dir > 0) s.voteUp++; else s.voteDown++;
            s.lastMod = nextLastMod();
        }
        return shopResult(OK, s);
    }

    private JsonObject reportDuplicate(String uuid, int id) {
        if (bannedUuids.contains(uuid)) return code(USER_BANNED);
        Shop s = shops.get(id);
        if (s == null || !s.isGood) return code(SHOP_REMOVED);
        duplicateReports.add(new DuplicateReport(uuid, id));
        return code(OK);
    }

    private JsonObject uploadLog(String uuid, JsonElement data) {
        if (bannedUuids.contains(uuid)) return code(USER_BANNED);
        if (data != null && data.isJsonArray()) {
            for (JsonElement e : data.getAsJsonArray()) {
                UploadedLog log = GSON.fromJson(e, UploadedLog.class);
                log.uuid = uuid;
                uploadedLogs.add(log);
            }
        }
        return code(OK);
    }

    // ---- helpers ----

    private static JsonObject code(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("result_code", code);
        return o;
    }

    private static JsonObject shopResult(int code, Shop s) {
        JsonObject o = code(code);
        o.add("shop", GSON.toJsonTree(s));
        return o;
    }

    /** Code 2 with the shop (the client deletes it by server_id), or a bare removed record. */
    private JsonObject gone(int id) {
        Shop s = shops.get(id);
        if (s == null) {
            s = new Shop();
            s.serverId = id;
            s.isGood = false;
        }
        return shopResult(SHOP_REMOVED, s);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /**
     * The app's OpeningHour serializes as {"from": q, "to": q} in quarter hours (-1, -1 when
     * closed), null for a day without data, Monday first. The zipped form is 14 comma-separated
     * minute values, "_" for an unknown day. Falls back to a sent opening_hours_zipped when the
     * array carries no day at all.
     */
    static String zipOpenings(JsonObject in) {
        JsonArray arr = in.has("opening_hours") && in.get("opening_hours").isJsonArray()
                ? in.getAsJsonArray("opening_hours") : new JsonArray();
        boolean any = false;
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            JsonElement d = i < arr.size() ? arr.get(i) : null;
            if (d == null || !d.isJsonObject()) {
                parts.add("_");
                parts.add("_");
                continue;
            }
            any = true;
            int from = d.getAsJsonObject().get("from").getAsInt();
            int to = d.getAsJsonObject().get("to").getAsInt();
            if (from == -1 || to == -1) {
                parts.add("-1");
                parts.add("-1");
            } else {
                parts.add(String.valueOf(from * 15));
                parts.add(String.valueOf(to * 15));
            }
        }
        String zipped = str(in, "opening_hours_zipped");
        if (!any && zipped != null) return zipped;
        return String.join(",", parts);
    }

    /** Now, or 1 ms after the newest stored last_mod, so values stay unique and increasing. */
    private String nextLastMod() {
        LocalDateTime t = LocalDateTime.now().truncatedTo(ChronoUnit.MILLIS);
        String max = shops.values().stream().map(s -> s.lastMod).filter(m -> m != null)
                .max(String::compareTo).orElse(null);
        if (max != null) {
            LocalDateTime m = LocalDateTime.parse(max, LAST_MOD_FORMAT);
            if (!t.isAfter(m)) t = m.plusNanos(1_000_000);
        }
        return t.format(LAST_MOD_FORMAT);
    }
}
