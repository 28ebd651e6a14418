/*
 * Custom Gson adapters for device bodies whose JSON keys do not match their Java fields. Two
 * deserializers turn an object keyed by data point index into the dataPoints map of a
 * ProductVDeviceResponse or a Snapshot. Both go through readDataPoints, bounded by a count fixed
 * when the adapter is built. A serializer writes ShareDeviceRequest under snake_case keys.
 */
package cn.aldevia.restful.json;

import cn.aldevia.restful.api.app.DeviceApi;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

public class DeviceFunctionJsonAdapter {

    /**
     * Data point values stand under their index as key ("0", "1", ...); indices from
     * dataPointCount on are not read.
     */
    static void readDataPoints(JsonObject json, int dataPointCount, Map<Integer, JsonElement> dataPoints) {
        // Example: with a count of 3, {"0":true,"2":18,"9":1,"name":"x"} gives {0=true, 2=18}. A
        // count of 0 or below reads nothing.
        for (int i = 0; i < dataPointCount; i++) {
            // Keys are matched as plain decimal text, so "01" is not read as index 1.
            JsonElement value = json.get(String.valueOf(i));
            // Only an absent key gives null; a key present with a JSON null value is stored as
            // JsonNull.
            if (value != null) {
                dataPoints.put(i, value);
            }
        }
    }

    public static class ProductVDeviceAdapter implements JsonDeserializer<DeviceApi.ProductVDeviceResponse> {
        /**
         * The count is set once per adapter, so every response read through a Gson instance
         * holding this adapter is scanned over the same range of indices.
         */
        private final int dataPointCount;

        public ProductVDeviceAdapter(int dataPointCount) {
            this.dataPointCount = dataPointCount;
        }

        @Override
        public DeviceApi.ProductVDeviceResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            DeviceApi.ProductVDeviceResponse response = new DeviceApi.ProductVDeviceResponse();
            // getAsJsonObject throws IllegalStateException when the body is not a JSON object.
            readDataPoints(json.getAsJsonObject(), dataPointCount, response.dataPoints);
            return response;
        }
    }

    public static class DeviceSnapshotAdapter implements JsonDeserializer<DeviceApi.DeviceSnapshotResponse.Snapshot> {
        private final int dataPointCount;

        public DeviceSnapshotAdapter(int dataPointCount) {
            this.dataPointCount = dataPointCount;
        }

        @Override
        public DeviceApi.DeviceSnapshotResponse.Snapshot deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            DeviceApi.DeviceSnapshotResponse.Snapshot snapshot = new DeviceApi.DeviceSnapshotResponse.Snapshot();
            readDataPoints(json.getAsJsonObject(), dataPointCount, snapshot.dataPoints);
            return snapshot;
        }
    }

    /**
     * Writes the request with snake_case names; fields left null are left out.
     */
    public static class ShareDeviceAdapter implements JsonSerializer<DeviceApi.ShareDeviceRequest> {
        @Override
        public JsonElement serialize(DeviceApi.ShareDeviceRequest src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            // deviceId, userId and expire are primitive ints, so they are always written, as 0
            // when unset.
            json.addProperty("device_id", src.deviceId);
            json.addProperty("user", src.user);
            json.addProperty("user_id", src.userId);
            json.addProperty("open_id", src.openId);
            // The enums go through the context, so whatever adapter the Gson instance has
            // registered for each enum type decides its JSON form.
            json.add("open_id_source", context.serialize(src.openIdSource));
            json.add("mode", context.serialize(src.mode));
            json.add("authority", context.serialize(src.authority));
            json.addProperty("expire", src.expire);
            json.addProperty("extend", src.extend);
            return json;
        }
    }
}
