package cn.aldevia.sdk.v5.module.notify;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.v5.base.GsonHelper;

import com.google.gson.JsonParseException;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the JSON of a cloud event notification. The payload is a u16 length followed by that many
 * bytes of UTF-8 JSON text.
 */
public class EventNotifyHelper {

    /**
     * Device state change (message type 5): {"device_id":..,"type":"online|offline|info|prop"}.
     */
    @Nullable
    public static DevicePropChangeNotify parseDevicePropChangeNotify(byte[] payload) {
        return parse(payload, DevicePropChangeNotify.class);
    }

    /**
     * Subscription change (message type 6): {"device_id":..,"sub":1|0}.
     */
    @Nullable
    public static SubscriptionChangeNotify parseSubscriptionChangeNotify(byte[] payload) {
        return parse(payload, SubscriptionChangeNotify.class);
    }

    @Nullable
    private static <T> T parse(byte[] payload, Class<T> type) {
        String json = StringUtil.getStringEmptyDefault(payload, 2, ByteUtil.byteToShort(payload));
        try {
            return GsonHelper.getDefaultGson().fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static class DevicePropChangeNotify {
        public int device_id;
        public String type;

        @Override
        public String toString() {
            return "DevicePropChangeNotify{device_id=" + device_id + ", type=" + type + '}';
        }
    }

    public static class SubscriptionChangeNotify {
        public int device_id;
        public int sub;

        @Override
        public String toString() {
            return "SubscriptionChangeNotify{device_id=" + device_id + ", sub=" + sub + '}';
        }
    }
}
