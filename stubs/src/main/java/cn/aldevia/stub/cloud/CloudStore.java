// Plain stand-in of the vendor's cloud for tests and the example: its in-memory store.
package cn.aldevia.stub.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Users, tokens, products with their data point templates, devices with their data point values,
 * and subscriptions, seeded from a JSON file. Every method is synchronized: the HTTP and the MQTT
 * side share one store. A rule that is broken throws {@link Failure} with the cloud's error code.
 */
public class CloudStore {
    /** REST data point types in wire order (their ordinal is the REST value). */
    static final List<String> REST_TYPES = List.of("BOOLEAN", "BYTE", "SHORT", "INT", "FLOAT", "STRING", "BYTE_ARRAY", "U_SHORT", "U_INT");
    /** The binary type index of each REST type (high 4 bits of a data point's flags). */
    private static final int[] WIRE_TYPES = {0, 0, 1, 3, 7, 9, 10, 2, 4};

    /** An error of the cloud: the HTTP status is code / 10000 (4031021 gives 403). */
    public static class Failure extends RuntimeException {
        public final int code;

        public Failure(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static class User {
        int id;
        String name, email, phone, phoneZone, password, smsCode, openId, thirdToken;
        int source;
        JsonObject property = new JsonObject();
        int version;
    }

    private static class Token {
        final int uid;
        long expiresAt;

        Token(int uid, long expiresAt) {
            this.uid = uid;
            this.expiresAt = expiresAt;
        }
    }

    static class Device {
        int id;
        String productId, mac, name, pin;
        boolean online;
        final Map<Integer, byte[]> points = new TreeMap<>();
    }

    static class Subscription {
        final int uid, deviceId;
        int role, source;
        JsonObject info = new JsonObject();

        Subscription(int uid, int deviceId) {
            this.uid = uid;
            this.deviceId = deviceId;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final String corpId;
    private long tokenTtl;
    private final long refreshTtl;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, JsonArray> templates = new HashMap<>();
    private final Map<Integer, Device> devices = new LinkedHashMap<>();
    private final List<Subscription> subscriptions = new ArrayList<>();
    private final Map<String, JsonObject> homes = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final Set<String> usedTickets = new HashSet<>();
    private final Map<Integer, byte[]> subCodes = new HashMap<>();
    private int lastUser;
    private int nextId = 1;

    public CloudStore(String seedJson) {
        JsonObject seed = JsonParser.parseString(seedJson).getAsJsonObject();
        corpId = seed.get("corp_id").getAsString();
        tokenTtl = seed.has("token_ttl") ? seed.get("token_ttl").getAsLong() : 7200;
        refreshTtl = seed.has("refresh_ttl") ? seed.get("refresh_ttl").getAsLong() : 30 * 86400;
        for (JsonElement e : seed.getAsJsonArray("products")) {
            JsonObject product = e.getAsJsonObject();
            templates.put(product.get("id").getAsString(), product.getAsJsonArray("datapoints"));
        }
        for (JsonElement e : seed.getAsJsonArray("devices")) {
            JsonObject d = e.getAsJsonObject();
            Device device = addDevice(d.get("id").getAsInt(), d.get("product_id").getAsString(), d.get("mac").getAsString(),
                    d.getAsJsonObject("datapoints"));
            device.name = text(d, "name");
            device.pin = text(d, "pin");
            device.online = d.has("online") && d.get("online").getAsBoolean();
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            User user = new User();
            user.id = u.get("id").getAsInt();
            user.name = text(u, "name");
            user.email = text(u, "email");
            user.phone = text(u, "phone");
            user.phoneZone = text(u, "phone_zone");
            user.password = text(u, "password");
            user.smsCode = text(u, "sms_code");
            if (u.has("third_party")) {
                JsonObject third = u.getAsJsonObject("third_party");
                user.source = third.get("source").getAsInt();
                user.openId = text(third, "open_id");
                user.thirdToken = text(third, "access_token");
            }
            users.put(user.id, user);
            nextId = Math.max(nextId, user.id + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("homes")) {
            homes.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("subscriptions")) {
            JsonObject s = e.getAsJsonObject();
            Subscription sub = subscribe(s.get("user_id").getAsInt(), s.get("device_id").getAsInt());
            sub.role = s.has("role") ? s.get("role").getAsInt() : 0;
            sub.source = s.has("source") ? s.get("source").getAsInt() : 0;
            if (s.has("pairing")) {
                sub.info.add("pairing", s.get("pairing"));
            }
        }
    }

    static String text(JsonObject json, String name) {
        JsonElement e = json == null ? null : json.get(name);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** One data point as on the wire: index:u8, flags:u16 (type << 12 | length), value. */
    static byte[] encodePoint(JsonObject template, JsonElement value) {
        int restType = REST_TYPES.indexOf(template.get("type").getAsString());
        String text = value == null || value.isJsonNull() ? "" : value.getAsString();
        ByteBuffer v;
        switch (restType) {
            case 0:
                v = ByteBuffer.allocate(1).put((byte) (text.equals("true") || (!text.isEmpty() && !text.equals("false") && Double.parseDouble(text) != 0) ? 1 : 0));
                break;
            case 1:
                v = ByteBuffer.allocate(1).put((byte) number(text));
                break;
            case 2:
            case 7:
                v = ByteBuffer.allocate(2).putShort((short) number(text));
                break;
            case 3:
            case 8:
                v = ByteBuffer.allocate(4).putInt((int) number(text));
                break;
            case 4:
                v = ByteBuffer.allocate(4).putFloat(text.isEmpty() ? 0 : Float.parseFloat(text));
                break;
            case 5:
                v = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
                break;
            default:
                v = ByteBuffer.wrap(hexToBytes(text));
        }
        byte[] bytes = v.array();
        return ByteBuffer.allocate(3 + bytes.length).put((byte) template.get("index").getAsInt())
                .putShort((short) (WIRE_TYPES[restType] << 12 | bytes.length)).put(bytes).array();
    }

    private static long number(String text) {
        return text.isEmpty() ? 0 : (long) Double.parseDouble(text);
    }

    static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /** A device with the given data point values (by index), the template's defaults for the rest. */
    private Device addDevice(int id, String productId, String mac, JsonObject values) {
        Device device = new Device();
        device.id = id;
        device.productId = productId;
        device.mac = mac.toUpperCase();
        for (JsonElement t : templates.get(productId)) {
            JsonObject dp = t.getAsJsonObject();
            String index = dp.get("index").getAsString();
            JsonElement value = values != null && values.has(index) ? values.get(index) : dp.get("default_value");
            device.points.put(Integer.parseInt(index), encodePoint(dp, value));
        }
        devices.put(id, device);
        nextId = Math.max(nextId, id + 1);
        return device;
    }

    private Subscription subscribe(int uid, int deviceId) {
        Subscription sub = subscription(uid, deviceId);
        if (sub == null) {
            sub = new Subscription(uid, deviceId);
            subscriptions.add(sub);
            user(uid).version++;
        }
        return sub;
    }

    private Subscription subscription(int uid, int deviceId) {
        for (Subscription sub : subscriptions) {
            if (sub.uid == uid && sub.deviceId == deviceId) {
                return sub;
            }
        }
        return null;
    }

    // ---- users and tokens

    public synchronized void setTokenTtl(long seconds) {
        tokenTtl = seconds;
    }

    synchronized User user(int uid) {
        User user = users.get(uid);
        if (user == null) {
            throw new Failure(4041011, "user not exists");
        }
        return user;
    }

    synchronized JsonObject loginByPassword(String corp, String phone, String email, String password) {
        checkCorp(corp);
        if (password == null || (phone == null && email == null)) {
            throw new Failure(4001002, "phone or email and password required");
        }
        for (User user : users.values()) {
            if ((phone != null && phone.equals(user.phone)) || (email != null && email.equalsIgnoreCase(user.email))) {
                if (!password.equals(user.password)) {
                    throw new Failure(4001007, "account or password error");
                }
                return issueTokens(user.id);
            }
        }
        throw new Failure(4041002, "account not exists");
    }

    synchronized JsonObject loginBySms(String corp, String phone, String code) {
        checkCorp(corp);
        if (phone == null || code == null || code.isEmpty()) {
            throw new Failure(4001003, "verify code required");
        }
        for (User user : users.values()) {
            if (phone.equals(user.phone)) {
                if (!code.equals(user.smsCode)) {
                    throw new Failure(4001004, "verify code error");
                }
                return issueTokens(user.id);
            }
        }
        throw new Failure(4041002, "account not exists");
    }

    /** A known open id must bring its platform's token; an unknown one registers a new user. */
    synchronized JsonObject loginByThirdParty(String corp, String openId, String token, String name, int source) {
        checkCorp(corp);
        if (openId == null || openId.isEmpty() || token == null || token.isEmpty()) {
            throw new Failure(4001002, "open_id and access_token required");
        }
        for (User user : users.values()) {
            if (openId.equals(user.openId) && source == user.source) {
                if (!token.equals(user.thirdToken)) {
                    throw new Failure(4031001, "third party token invalid");
                }
                return issueTokens(user.id);
            }
        }
        User user = new User();
        user.id = nextId++;
        user.name = name;
        user.openId = openId;
        user.thirdToken = token;
        user.source = source;
        users.put(user.id, user);
        return issueTokens(user.id);
    }

    private void checkCorp(String corp) {
        if (!corpId.equals(corp)) {
            throw new Failure(4041010, "corp not exists");
        }
    }

    private JsonObject issueTokens(int uid) {
        JsonObject json = newTokens(uid);
        json.addProperty("authorize", randomHex(16));
        json.addProperty("user_id", uid);
        json.addProperty("expire_in", tokenTtl);
        return json;
    }

    private JsonObject newTokens(int uid) {
        long now = System.currentTimeMillis();
        String access = randomHex(16);
        String refresh = randomHex(16);
        accessTokens.put(access, new Token(uid, now + tokenTtl * 1000));
        refreshTokens.put(refresh, new Token(uid, now + refreshTtl * 1000));
        lastUser = uid;
        JsonObject json = new JsonObject();
        json.addProperty("access_token", access);
        json.addProperty("refresh_token", refresh);
        return json;
    }

    synchronized JsonObject refresh(String refreshToken) {
        if (refreshToken == null || refreshToken.isEmpty()) {
            throw new Failure(4001002, "refresh_token required");
        }
        Token token = refreshTokens.get(refreshToken);
        if (token == null || token.expiresAt < System.currentTimeMillis()) {
            throw new Failure(4001010, "refresh token error");
        }
        JsonObject json = newTokens(token.uid);
        json.addProperty("expire_in", String.valueOf(tokenTtl));
        return json;
    }

    /** The user of an access token: missing 4031002, unknown 4031003, expired 4031021. */
    synchronized int authorize(String accessToken) {
        if (accessToken == null || accessToken.isEmpty()) {
            throw new Failure(4031002, "need access token");
        }
        Token token = accessTokens.get(accessToken);
        if (token == null) {
            throw new Failure(4031003, "access token invalid");
        }
        if (token.expiresAt < System.currentTimeMillis()) {
            throw new Failure(4031021, "access token expired");
        }
        lastUser = token.uid;
        return token.uid;
    }

    /** Lets every access token of the user expire now (a refresh token still works). */
    public synchronized void expireTokens(int uid) {
        for (Token token : accessTokens.values()) {
            if (token.uid == uid) {
                token.expiresAt = 0;
            }
        }
    }

    /**
     * The user whose token was used last. The cloud link carries no user on "$f", so its reply
     * goes to this user.
     */
    synchronized int lastUser() {
        return lastUser;
    }

    synchronized JsonObject userInfo(int uid) {
        User user = user(uid);
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("nickname", user.name);
        json.addProperty("email", user.email);
        json.addProperty("phone", user.phone);
        json.addProperty("phone_zone", user.phoneZone);
        json.addProperty("corp_id", corpId);
        json.addProperty("source", user.source);
        return json;
    }

    synchronized JsonObject property(int uid) {
        return user(uid).property.deepCopy();
    }

    /** Sets the top-level keys of the body; the others stay. */
    synchronized JsonObject setProperty(int uid, JsonObject values) {
        User user = user(uid);
        for (Map.Entry<String, JsonElement> e : values.entrySet()) {
            user.property.add(e.getKey(), e.getValue());
        }
        return user.property.deepCopy();
    }

    // ---- devices and subscriptions

    synchronized Device device(int id) {
        Device device = devices.get(id);
        if (device == null) {
            throw new Failure(4041008, "device not exists");
        }
        return device;
    }

    synchronized Device device(String productId, String mac) {
        String hex = mac.replace(":", "").toUpperCase();
        for (Device device : devices.values()) {
            if (device.productId.equals(productId) && device.mac.equals(hex)) {
                return device;
            }
        }
        return null;
    }

    synchronized JsonArray template(String productId) {
        JsonArray template = templates.get(productId);
        if (template == null) {
            throw new Failure(4041005, "product not exists");
        }
        return template;
    }

    synchronized JsonObject deviceJson(Device device) {
        JsonObject json = new JsonObject();
        json.addProperty("id", device.id);
        json.addProperty("mac", device.mac);
        json.addProperty("product_id", device.productId);
        json.addProperty("name", device.name);
        json.addProperty("is_online", device.online);
        json.addProperty("is_active", true);
        return json;
    }

    synchronized JsonObject subscribedDevices(int uid) {
        JsonArray list = new JsonArray();
        for (Subscription sub : subscriptions) {
            if (sub.uid == uid) {
                JsonObject json = deviceJson(device(sub.deviceId));
                json.addProperty("role", sub.role);
                json.addProperty("source", sub.source);
                list.add(json);
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("version", user(uid).version);
        json.add("list", list);
        return json;
    }

    /** The devices of a home; only its members may list them. */
    synchronized JsonObject homeDevices(int uid, String homeId) {
        JsonObject home = homes.get(homeId);
        if (home == null) {
            throw new Failure(4041017, "home not exists");
        }
        boolean member = false;
        for (JsonElement e : home.getAsJsonArray("members")) {
            member |= e.getAsInt() == uid;
        }
        if (!member) {
            throw new Failure(4031006, "not a member of the home");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : home.getAsJsonArray("devices")) {
            list.add(deviceJson(device(e.getAsInt())));
        }
        JsonObject json = new JsonObject();
        json.add("list", list);
        return json;
    }

    /** The user's subscription of the device; 4001034 when the user has none. */
    synchronized Subscription subscribed(int uid, int deviceId) {
        Subscription sub = subscription(uid, deviceId);
        if (sub == null) {
            throw new Failure(4001034, "user have no subscribe device");
        }
        return sub;
    }

    synchronized JsonObject subscribedInfo(Subscription sub) {
        JsonObject json = new JsonObject();
        json.addProperty("device_id", String.valueOf(sub.deviceId));
        json.add("info", sub.info.deepCopy());
        return json;
    }

    synchronized void unsubscribe(int uid, int deviceId) {
        subscriptions.remove(subscribed(uid, deviceId));
        user(uid).version++;
    }

    /** Shares a device of the user: the other user gets it as a shared (source 1) subscription. */
    synchronized JsonObject share(int uid, int deviceId, int toUid, String account) {
        subscribed(uid, deviceId);
        User target = null;
        for (User user : users.values()) {
            if (user.id == toUid || (account != null && (account.equals(user.phone) || account.equalsIgnoreCase(user.email)))) {
                target = user;
            }
        }
        if (target == null) {
            throw new Failure(4041011, "user not exists");
        }
        if (target.id == uid) {
            throw new Failure(4001001, "can not share to yourself");
        }
        Subscription sub = subscribe(target.id, deviceId);
        sub.role = 1;
        sub.source = 1;
        JsonObject json = new JsonObject();
        json.addProperty("invite_code", randomHex(8));
        json.addProperty("device_id", deviceId);
        json.addProperty("user_id", target.id);
        return json;
    }

    /**
     * Subscribes the device (pid, binary mac) for the user with a cloud ticket and the device's
     * pairing. A ticket is 4 bytes, not all zero, good once. A new mac of a known product is
     * activated as a new device.
     */
    synchronized Device subscribeByTicket(int uid, String productId, byte[] mac, byte[] ticket, int pairingId, byte[] pairingKey) {
        String key = bytesToHex(ticket);
        if (ticket.length != 4 || key.equals("00000000") || !usedTickets.add(productId + bytesToHex(mac) + key)) {
            throw new Failure(3, "ticket invalid");
        }
        if (!templates.containsKey(productId)) {
            throw new Failure(2, "product not exists");
        }
        user(uid);
        Device device = device(productId, bytesToHex(mac));
        if (device == null) {
            device = addDevice(nextId, productId, bytesToHex(mac), null);
        }
        boolean owned = false;
        for (Subscription sub : subscriptions) {
            owned |= sub.deviceId == device.id && sub.role == 0 && sub.uid != uid;
        }
        Subscription sub = subscribe(uid, device.id);
        sub.role = owned ? 1 : 0;
        if (pairingKey.length > 0) {
            JsonObject pairing = new JsonObject();
            pairing.addProperty("id", String.valueOf(pairingId));
            pairing.addProperty("key", bytesToHex(pairingKey));
            sub.info.add("pairing", pairing);
        }
        return device;
    }

    synchronized byte[] newTicket(int deviceId) {
        device(deviceId);
        byte[] ticket = new byte[4];
        do {
            random.nextBytes(ticket);
        } while (bytesToHex(ticket).equals("00000000"));
        return ticket;
    }

    /** A sub code for pin-code adding (16 random bytes), kept for the device; 3 = wrong pin. */
    synchronized byte[] newSubCode(String productId, String mac, String pin) {
        Device device = device(productId, mac);
        if (device == null) {
            throw new Failure(2, "device not exists");
        }
        if (device.pin != null && !device.pin.equals(pin)) {
            throw new Failure(3, "pin code error");
        }
        byte[] code = new byte[16];
        random.nextBytes(code);
        subCodes.put(device.id, code);
        return code;
    }

    /** The last sub code handed out for the device, or null. */
    public synchronized byte[] subCode(int deviceId) {
        return subCodes.get(deviceId);
    }

    synchronized boolean setOnline(int deviceId, boolean online) {
        Device device = device(deviceId);
        boolean changed = device.online != online;
        device.online = online;
        return changed;
    }

    /** The device's data points, encoded back to back; all when indexes is empty. */
    public synchronized byte[] dataPoints(int deviceId, int... indexes) {
        Device device = device(deviceId);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> e : device.points.entrySet()) {
            if (indexes.length == 0 || Arrays.stream(indexes).anyMatch(i -> i == e.getKey())) {
                out.writeBytes(e.getValue());
            }
        }
        return out.toByteArray();
    }

    /**
     * Stores encoded data points. Each index must stand in the product's template and be
     * writable: else nothing is stored and the status is 2 (unknown index) or 3 (read-only).
     */
    synchronized int setDataPoints(int deviceId, byte[] points) {
        Device device = device(deviceId);
        Map<Integer, byte[]> parsed = new LinkedHashMap<>();
        ByteBuffer in = ByteBuffer.wrap(points);
        while (in.remaining() >= 3) {
            int start = in.position();
            int index = in.get() & 0xFF;
            int length = in.getShort() & 0xFFF;
            if (length > in.remaining()) {
                return 1;
            }
            in.position(in.position() + length);
            JsonObject template = null;
            for (JsonElement t : templates.get(device.productId)) {
                if (t.getAsJsonObject().get("index").getAsInt() == index) {
                    template = t.getAsJsonObject();
                }
            }
            if (template == null) {
                return 2;
            }
            if (template.has("is_write") && !template.get("is_write").getAsBoolean()) {
                return 3;
            }
            parsed.put(index, Arrays.copyOfRange(points, start, in.position()));
        }
        device.points.putAll(parsed);
        return 0;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return bytesToHex(b).toLowerCase();
    }
}
