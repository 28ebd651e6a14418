package cn.aldevia.sdk.common;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * Builds a JSON object field by field. A null value leaves the field out.
 */
public class JsonBuilder {
    private final JSONObject json = new JSONObject();

    public static JsonBuilder newJsonBuilder() {
        return new JsonBuilder();
    }

    /**
     * The JSON text of any object, from its fields.
     */
    public static <T> String toJson(T obj) {
        return new Gson().toJson(obj);
    }

    public JsonBuilder put(String key, Object value) {
        json.put(key, value);
        return this;
    }

    public JsonBuilder putBytesToHex(String key, byte[] bytes) {
        return put(key, ByteUtil.bytesToHex(bytes));
    }

    public JsonBuilder putBytesToString(String key, byte[] bytes) {
        return put(key, StringUtil.getStringEmptyDefault(bytes));
    }

    public JSONObject toJsonObj() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
