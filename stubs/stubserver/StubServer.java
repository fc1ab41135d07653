/*
 * Stand-in for the servers both programs talk to (statistics, remote configs, orders, e-mail and
 * feedback, Tenjin attribution, IP location, and the commerce config, device, record and user
 * servers): a small working replacement on the JDK's HTTP server, bound to 127.0.0.1 only.
 * It keeps every request it is sent (requests(path)) and answers from what it keeps or from its
 * config file stubs/stubserver/config.json (read relative to the working directory; the system
 * property "stubserver.config" may name another file).
 *
 * Answer envelope (baselib ResponseDTO and commerce ResponseBean read the same JSON names):
 *   {"code":20000,"success":true,"message":"...","content":"..."}   success
 *   {"code":4xxxx,"success":false,"message":"...","content":""}      refused, with HTTP 400/404
 * Config contents (shot/ad configs, Tenjin attribution, commerce config and attribution) are
 * DES/ECB/PKCS5 + Base64 of their JSON, with the key of the program that reads them (config.json).
 * A "mobile" parameter, where sent, must decrypt with one of those keys to a JSON object.
 * README.md ("Server stand-in") lists each path, what it keeps and what it answers.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class StubServer {

    // baselib paths (written in the code: StatService, OrderApi, IpApi)
    public static final String STAT_COLLECT = "rest/v1/stat/collect";
    public static final String STAT_BATCH = "rest/v1/stat/batchCollect";
    public static final String SHOT_CONFIG = "rest/v1/shot/new";
    public static final String AD_CONFIG = "rest/v1/shot/ad";
    public static final String AD_PLATFORM = "api/intermediary/get";
    public static final String EMAIL = "rest/v1/email";
    public static final String FEEDBACK = "rest/v1/feedback";
    public static final String UNLIKE_FEEDBACK = "rest/v1/unlike_feedback";
    public static final String ORDER = "rest/v1/mobile_order_new/google";
    public static final String IP_LOOKUP = "json";
    // baselib path not written in the code (TenjinApi)
    public static final String TENJIN_ATTRIBUTION = "rest/v1/tenjin/attribution";
    // commerce paths written in the code (ConfigManager, AdjustMgr)
    public static final String EZ_CONFIG = "sp/api/ez/config/server";
    public static final String EZ_ATTRIBUTION = "sp/api/ez/attribution/info";
    public static final String EZ_ADJUST_MATCH = "sp/api/ez/v1/adjust/match";
    // commerce paths not written in the code (HttpUtils)
    public static final String EZ_DEVICE_REPORT = "sp/api/ez/device/report";
    public static final String EZ_RECORD_COLLECT = "sp/api/ez/record/collect";
    public static final String EZ_RECORD_BATCH = "sp/api/ez/record/batchCollect";
    public static final String EZ_USER_UPDATE = "sp/api/ez/user/update";

    private static final int OK = 20000;

    /** One request as received; path has no leading slash and no query. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> params;
        public final String body;

        Request(String method, String path, String query, Map<String, String> params, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.params = Collections.unmodifiableMap(params);
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final JsonObject config;
    private final List<byte[]> desKeys = new ArrayList<>();
    private final Map<String, List<Request>> received = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();

    private StubServer(int port) throws IOException {
        config = loadConfig();
        desKeys.add(keyBytes(config.get("baselibDesKey").getAsString().getBytes(StandardCharsets.UTF_8)));
        desKeys.add(keyBytes(Base64.getDecoder().decode(config.get("commerceDesKeyBase64").getAsString())));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** What was sent to this path so far (path without leading slash or query). */
    public List<Request> requests(String path) {
        List<Request> list = received.get(normalize(path));
        if (list == null) {
            return new ArrayList<>();
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("stub server at " + s.baseUrl());
        Thread.currentThread().join();
    }

    // region request handling

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // the raw text, since a path such as "//sp/api/..." would parse "sp" as a host
            String uri = exchange.getRequestURI().toString();
            int q = uri.indexOf('?');
            String path = normalize(uri);
            String query = q >= 0 ? uri.substring(q + 1) : null;
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(query, params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(body, params);
            }
            Request request = new Request(exchange.getRequestMethod(), path, query, params, body);
            received.computeIfAbsent(path, p -> Collections.synchronizedList(new ArrayList<>())).add(request);
            String remote = exchange.getRemoteAddress().getAddress().getHostAddress();
            Answer answer = answer(request, remote);
            send(exchange, answer.status, answer.json);
        } catch (RuntimeException e) {
            send(exchange, 500, envelope(50000, false, String.valueOf(e), ""));
        }
    }

    private static final class Answer {
        final int status;
        final String json;

        Answer(int status, String json) {
            this.status = status;
            this.json = json;
        }
    }

    private Answer answer(Request r, String remote) {
        if (r.path.equals(IP_LOOKUP)) {
            JsonObject location = config.getAsJsonObject("ipLocation").deepCopy();
            location.addProperty("query", remote);
            return new Answer(200, location.toString());
        }
        JsonObject mobile = null;
        if (r.params.containsKey("mobile")) {
            mobile = decryptObject(r.params.get("mobile"));
            if (mobile == null) {
                return refused(40001, "mobile cannot be decrypted");
            }
        }
        switch (r.path) {
            case STAT_COLLECT:
            case EZ_RECORD_COLLECT:
                return jsonObject(r.body) == null ? refused(40002, "body is no JSON object") : ok("stored", "1");
            case STAT_BATCH:
            case EZ_RECORD_BATCH: {
                JsonObject batch = jsonObject(r.body);
                JsonArray list = batch == null ? null : firstArray(batch);
                return list == null ? refused(40002, "body holds no record list")
                        : ok("stored", String.valueOf(list.size()));
            }
            case SHOT_CONFIG:
                return ok("shot config", encrypt(config.get("shotConfig").toString(), 0));
            case AD_CONFIG:
                return ok("ad config", encrypt(config.get("adConfig").toString(), 0));
            case TENJIN_ATTRIBUTION:
                return ok("attribution", encrypt(config.get("tenjinAttribution").toString(), 0));
            case AD_PLATFORM: {
                String pkg = r.params.get("packageName");
                if (pkg == null || pkg.isEmpty()) {
                    return refused(40003, "packageName missing");
                }
                JsonObject platforms = config.getAsJsonObject("adPlatform");
                JsonElement platform = platforms.has(pkg) ? platforms.get(pkg) : platforms.get("default");
                return ok("ad platform", platform.getAsString());
            }
            case EMAIL: {
                String email = r.params.get("email");
                return email == null || email.isEmpty() ? refused(40003, "email missing")
                        : ok("stored", String.valueOf(requests(r.path).size()));
            }
            case UNLIKE_FEEDBACK:
                return ok("stored", String.valueOf(requests(r.path).size()));
            case FEEDBACK:
                return jsonObject(r.body) == null ? refused(40002, "body is no JSON object")
                        : ok("stored", String.valueOf(requests(r.path).size()));
            case ORDER: {
                JsonObject order = jsonObject(r.body);
                String orderId = order == null ? null : string(order, "order_id");
                if (orderId == null || orderId.isEmpty()) {
                    return refused(40004, "order_id missing");
                }
                return ok("order stored", orderId);
            }
            case EZ_CONFIG: {
                // a server that holds no config for the app answers with blank content
                JsonElement commerceConfig = config.get("commerceConfig");
                return ok("config", commerceConfig == null ? "" : encrypt(commerceConfig.toString(), 1));
            }
            case EZ_ATTRIBUTION: {
                JsonObject attribution = new JsonObject();
                attribution.addProperty("success_attribution", hasAdjustMatch());
                return ok("attribution", encrypt(attribution.toString(), 1));
            }
            case EZ_ADJUST_MATCH:
                return ok("stored", "");
            case EZ_DEVICE_REPORT:
            case EZ_USER_UPDATE: {
                JsonObject update = fields(r);
                String id = userId(update, mobile);
                JsonObject user = users.computeIfAbsent(id, k -> new JsonObject());
                synchronized (user) {
                    for (Map.Entry<String, JsonElement> e : update.entrySet()) {
                        user.add(e.getKey(), e.getValue());
                    }
                    return ok("user stored", user.toString());
                }
            }
            default:
                for (JsonElement p : config.getAsJsonArray("storePaths")) {
                    if (normalize(p.getAsString()).equals(r.path)) {
                        return ok("stored", String.valueOf(requests(r.path).size()));
                    }
                }
                return new Answer(404, envelope(40400, false, "no such path: " + r.path, ""));
        }
    }

    private boolean hasAdjustMatch() {
        for (Request r : requests(EZ_ADJUST_MATCH)) {
            String adId = r.params.get("ad_id");
            if (adId != null && !adId.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The fields a request carries: its JSON body, else its parameters (without "mobile"). */
    private static JsonObject fields(Request r) {
        JsonObject body = jsonObject(r.body);
        JsonObject out = body != null ? body : new JsonObject();
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (!e.getKey().equals("mobile") && !out.has(e.getKey())) {
                out.addProperty(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    private static String userId(JsonObject fields, JsonObject mobile) {
        for (String key : new String[]{"mobile_id", "mobileId", "mo_id", "gaid"}) {
            for (JsonObject o : Arrays.asList(fields, mobile)) {
                String v = o == null ? null : string(o, key);
                if (v != null && !v.isEmpty()) {
                    return v;
                }
            }
        }
        return "unknown";
    }

    private static Answer ok(String message, String content) {
        return new Answer(200, envelope(OK, true, message, content));
    }

    private static Answer refused(int code, String message) {
        return new Answer(400, envelope(code, false, message, ""));
    }

    private static String envelope(int code, boolean success, String message, String content) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("success", success);
        o.addProperty("message", message);
        o.addProperty("content", content);
        return o.toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // endregion

    // region helpers

    /** Drops the query, repeated and leading slashes: "//sp/api/x?a=1" gives "sp/api/x". */
    private static String normalize(String path) {
        int q = path.indexOf('?');
        String p = q >= 0 ? path.substring(0, q) : path;
        return p.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            if (!key.isEmpty()) {
                into.put(decodeUrl(key), decodeUrl(value));
            }
        }
    }

    private static String decodeUrl(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static JsonObject jsonObject(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonArray firstArray(JsonObject o) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getValue().isJsonArray()) {
                return e.getValue().getAsJsonArray();
            }
        }
        return null;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static byte[] keyBytes(byte[] key) {
        return Arrays.copyOf(key, 8);
    }

    /** DES/ECB/PKCS5 + Base64 of text with key 0 (baselib) or 1 (commerce). */
    private String encrypt(String text, int key) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKeys.get(key), "DES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decrypts a mobile parameter (standard or URL-safe Base64, '+' maybe read as ' ') with either key. */
    private JsonObject decryptObject(String text) {
        String b64 = text.trim().replace(' ', '+').replace('-', '+').replace('_', '/').replaceAll("\\s", "");
        while (b64.length() % 4 != 0) {
            b64 += "=";
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (byte[] key : desKeys) {
            try {
                Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
                JsonObject o = jsonObject(new String(cipher.doFinal(data), StandardCharsets.UTF_8));
                if (o != null) {
                    return o;
                }
            } catch (Exception ignored) {
                // try the next key
            }
        }
        return null;
    }

    private static JsonObject loadConfig() throws IOException {
        String named = System.getProperty("stubserver.config");
        Path file = Paths.get(named != null ? named : "stubs/stubserver/config.json");
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    // endregion
}
