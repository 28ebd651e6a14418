// Plain stand-in of the vendor's cloud for tests and the example: its REST API on 127.0.0.1.
package cn.aldevia.stub.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app API under /v2/ (JDK HttpServer). Bodies may be forms or JSON (both clients of the SDK
 * are served); replies are snake_case JSON, errors {"error":{"code":N,"msg":"..."}} with the
 * HTTP status code / 10000. Every call but the logins and the token refresh needs a valid
 * Access-Token header, and a /v2/user/{uid}/... path only takes the token of that user.
 */
class CloudHttp {
    private static final Pattern USER = Pattern.compile("/v2/user/(\\d+)(/.*)?");
    private static final Pattern INFO = Pattern.compile("/subscribe/info/(\\d+)");
    private static final Pattern HOME = Pattern.compile("/v2/home/([^/]+)/devices");
    private static final Pattern PRODUCT = Pattern.compile("/v2/product/([^/]+)/(datapoints|device/(\\d+))");

    private final CloudStore store;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "cloud-http");
        thread.setDaemon(true);
        return thread;
    });

    CloudHttp(CloudStore store, int port) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    int port() {
        return server.getAddress().getPort();
    }

    /** A request: method, path, Access-Token, form or JSON body. */
    private static class Call {
        String method, path, token;
        JsonElement body;

        String param(String name) {
            if (body != null && body.isJsonObject()) {
                return CloudStore.text(body.getAsJsonObject(), name);
            }
            return null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            Call call = new Call();
            call.method = exchange.getRequestMethod();
            call.path = exchange.getRequestURI().getPath();
            call.token = exchange.getRequestHeaders().getFirst("Access-Token");
            String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            call.body = type != null && type.contains("x-www-form-urlencoded") ? form(raw) : json(raw);
            JsonElement result = route(call);
            reply = result.isJsonPrimitive() ? result.getAsString() : result.toString();
        } catch (RuntimeException e) {
            CloudStore.Failure failure = e instanceof CloudStore.Failure ? (CloudStore.Failure) e
                    : new CloudStore.Failure(4001001, "param valid error: " + e);
            status = failure.code / 10000;
            JsonObject error = new JsonObject();
            error.addProperty("code", failure.code);
            error.addProperty("msg", failure.getMessage());
            JsonObject json = new JsonObject();
            json.add("error", error);
            reply = json.toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonElement form(String raw) {
        JsonObject json = new JsonObject();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                json.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return json;
    }

    private static JsonElement json(String raw) {
        try {
            return raw.isBlank() ? null : JsonParser.parseString(raw);
        } catch (JsonParseException e) {
            return null;
        }
    }

    private JsonElement route(Call call) {
        String m = call.method;
        if (m.equals("POST") && call.path.equals("/v2/user_auth")) {
            return store.loginByPassword(call.param("corp_id"), call.param("phone"), call.param("email"), call.param("password"));
        }
        if (m.equals("POST") && call.path.equals("/v2/user_auth_sms")) {
            return store.loginBySms(call.param("corp_id"), call.param("phone"), call.param("verifycode"));
        }
        if (m.equals("POST") && call.path.equals("/v2/user_auth_third")) {
            String source = call.param("source");
            return store.loginByThirdParty(call.param("corp_id"), call.param("open_id"), call.param("access_token"),
                    call.param("name"), source == null ? 0 : Integer.parseInt(source));
        }
        if (m.equals("POST") && call.path.equals("/v2/user/token/refresh")) {
            return store.refresh(call.param("refresh_token"));
        }
        int uid = store.authorize(call.token);
        Matcher user = USER.matcher(call.path);
        if (user.matches()) {
            if (Integer.parseInt(user.group(1)) != uid) {
                throw new CloudStore.Failure(4031001, "invalid access");
            }
            return userCall(call, uid, user.group(2) == null ? "" : user.group(2));
        }
        Matcher product = PRODUCT.matcher(call.path);
        if (m.equals("GET") && product.matches()) {
            JsonArray template = store.template(product.group(1));
            if (product.group(3) == null) {
                JsonArray list = new JsonArray();
                for (JsonElement e : template) {
                    list.add(templateEntry(e.getAsJsonObject()));
                }
                return list;
            }
            CloudStore.Device device = store.device(Integer.parseInt(product.group(3)));
            if (!device.productId.equals(product.group(1))) {
                throw new CloudStore.Failure(4041008, "device not exists");
            }
            return store.deviceJson(device);
        }
        Matcher home = HOME.matcher(call.path);
        if (m.equals("GET") && home.matches()) {
            return store.homeDevices(uid, home.group(1));
        }
        if (m.equals("POST") && call.path.equals("/v2/share/device")) {
            String toUid = call.param("user_id");
            return store.share(uid, number(call.param("device_id")), toUid == null ? 0 : Integer.parseInt(toUid), call.param("user"));
        }
        throw new CloudStore.Failure(4041001, "url not found");
    }

    private JsonElement userCall(Call call, int uid, String rest) {
        String m = call.method;
        if (m.equals("GET") && rest.isEmpty()) {
            return store.userInfo(uid);
        }
        if (m.equals("GET") && rest.equals("/subscribe/devices")) {
            return store.subscribedDevices(uid);
        }
        if (m.equals("POST") && rest.equals("/subscribe/infos")) {
            JsonArray list = new JsonArray();
            JsonArray ids = call.body != null && call.body.isJsonObject() && call.body.getAsJsonObject().has("device_list")
                    ? call.body.getAsJsonObject().getAsJsonArray("device_list") : new JsonArray();
            for (JsonElement id : ids) {
                try {
                    list.add(store.subscribedInfo(store.subscribed(uid, id.getAsInt())));
                } catch (CloudStore.Failure notSubscribed) {
                    // a device of another user is left out
                }
            }
            JsonObject json = new JsonObject();
            json.add("list", list);
            return json;
        }
        Matcher info = INFO.matcher(rest);
        if (info.matches()) {
            CloudStore.Subscription sub = store.subscribed(uid, Integer.parseInt(info.group(1)));
            synchronized (store) {
                if (m.equals("POST") && call.body != null && call.body.isJsonObject()) {
                    for (String key : call.body.getAsJsonObject().keySet()) {
                        sub.info.add(key, call.body.getAsJsonObject().get(key));
                    }
                } else if (m.equals("DELETE") && call.body != null && call.body.isJsonArray()) {
                    for (JsonElement key : call.body.getAsJsonArray()) {
                        sub.info.remove(key.getAsString());
                    }
                    return new JsonObject();
                } else if (!m.equals("GET")) {
                    throw new CloudStore.Failure(4001001, "param valid error");
                }
                return store.subscribedInfo(sub);
            }
        }
        if (rest.equals("/property")) {
            if (m.equals("GET")) {
                return store.property(uid);
            }
            if (call.body == null || !call.body.isJsonObject()) {
                throw new CloudStore.Failure(4001001, "property must be a JSON object");
            }
            return store.setProperty(uid, call.body.getAsJsonObject());
        }
        if (m.equals("POST") && rest.equals("/unsubscribe")) {
            store.unsubscribe(uid, number(call.param("device_id")));
            return new JsonObject();
        }
        if (m.equals("POST") && rest.equals("/devices_online")) {
            JsonArray list = new JsonArray();
            JsonArray ids = call.body != null && call.body.isJsonObject() ? call.body.getAsJsonObject().getAsJsonArray("devices") : null;
            for (JsonElement id : ids == null ? new JsonArray() : ids) {
                try {
                    store.subscribed(uid, id.getAsInt());
                } catch (CloudStore.Failure notSubscribed) {
                    continue;
                }
                CloudStore.Device device = store.device(id.getAsInt());
                JsonObject state = new JsonObject();
                state.addProperty("device_id", device.id);
                state.addProperty("is_online", device.online);
                list.add(state);
            }
            JsonObject json = new JsonObject();
            json.add("list", list);
            return json;
        }
        throw new CloudStore.Failure(4041001, "url not found");
    }

    private static int number(String value) {
        if (value == null || !value.matches("\\d+")) {
            throw new CloudStore.Failure(4001002, "device_id required");
        }
        return Integer.parseInt(value);
    }

    /** A template entry as the REST reply has it: the type as its int, defaults filled in. */
    private static JsonObject templateEntry(JsonObject dp) {
        JsonObject json = new JsonObject();
        json.addProperty("index", dp.get("index").getAsInt());
        json.addProperty("type", CloudStore.REST_TYPES.indexOf(dp.get("type").getAsString()));
        json.addProperty("id", dp.get("index").getAsString());
        json.addProperty("name", CloudStore.text(dp, "name"));
        json.addProperty("field_name", CloudStore.text(dp, "field_name"));
        json.addProperty("min", dp.has("min") ? dp.get("min").getAsLong() : 0);
        json.addProperty("max", dp.has("max") ? dp.get("max").getAsLong() : 0);
        json.addProperty("symbol", dp.has("symbol") ? dp.get("symbol").getAsString() : "");
        json.addProperty("description", dp.has("description") ? dp.get("description").getAsString() : "");
        json.addProperty("default_value", CloudStore.text(dp, "default_value"));
        json.addProperty("expression", "");
        json.addProperty("source", 0);
        for (String flag : new String[]{"is_read", "is_write", "is_collect"}) {
            json.addProperty(flag, !dp.has(flag) || dp.get(flag).getAsBoolean());
        }
        json.addProperty("is_system", false);
        JsonObject ui = new JsonObject();
        ui.addProperty("control", !dp.has("is_write") || dp.get("is_write").getAsBoolean());
        ui.addProperty("state", true);
        json.add("ui_visible", ui);
        return json;
    }
}
