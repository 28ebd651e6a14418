/*
 * Retrofit service declarations for a user's subscribed devices, their subscribed info and online
 * state, a product's devices and data points, and device sharing, together with the request and
 * response bodies. Each method only builds a Call, and nothing is sent until the caller executes
 * or enqueues it. Path placeholders are filled from the matching @Path arguments. JSON keys come
 * from @SerializedName or else from the field name, so renaming an unannotated field changes its
 * wire key.
 */
package cn.aldevia.restful.api.app;

import cn.aldevia.restful.XLinkRestfulEnum;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface DeviceApi {

    /**
     * version goes out as a query parameter; for example, userId 7 and version 2 request
     * v2/user/7/subscribe/devices?version=2.
     */
    @GET("v2/user/{user_id}/subscribe/devices")
    Call<SubscribeDevicesResponse> getSubscribeDeviceList(@Path("user_id") int userId, @Query("version") int version);

    /**
     * The device ids to look up go in QueryDeviceInfos.deviceList, and Gson binds ListResponse's T
     * to DeviceInfo from this declared return type.
     */
    @POST("v2/user/{user_id}/subscribe/infos")
    Call<ListResponse<DeviceInfo>> postQueryDeviceSubscribedInfos(@Path("user_id") int userId, @Body QueryDeviceInfos request);

    /**
     * Posts info as the subscribed info of deviceId and expects a DeviceInfo body back.
     */
    @POST("v2/user/{user_id}/subscribe/info/{device_id}")
    Call<DeviceInfo> postDeviceSubscribedInfo(@Path("user_id") int userId, @Path("device_id") int deviceId, @Body SubscribedInfo info);

    @GET("v2/user/{user_id}/subscribe/info/{device_id}")
    Call<DeviceInfo> getDeviceSubscribedInfo(@Path("user_id") int userId, @Path("device_id") int deviceId);

    /**
     * Removes the named entries of the subscribed info; the names go as a JSON array body.
     */
    @HTTP(method = "DELETE", path = "v2/user/{user_id}/subscribe/info/{device_id}", hasBody = true)
    Call<String> deleteDeviceSubscribedInfo(@Path("user_id") int userId, @Path("device_id") int deviceId, @Body String... fields);

    /**
     * The device id travels in the body, not the path; because the field is a primitive int, an
     * unset request still sends device_id 0.
     */
    @POST("v2/user/{user_id}/unsubscribe")
    Call<String> unSubscribeDevice(@Path("user_id") int userId, @Body UnSubscribeRequest request);

    /**
     * The ids to check go in DeviceOnlineStateRequest.devices, and the reply lists one state per
     * device.
     */
    @POST("v2/user/{user_id}/devices_online")
    Call<DeviceOnlineStateResponse> postQueryDevicesOnlineState(@Path("user_id") int userId, @Body DeviceOnlineStateRequest request);

    /**
     * productId is text while deviceId is an int; both are written into the path as text.
     */
    @GET("v2/product/{product_id}/device/{device_id}")
    Call<DeviceResponse> getDeviceInfo(@Path("product_id") String productId, @Path("device_id") int deviceId);

    /**
     * The reply is a bare JSON array, so the Call is typed as a List rather than a wrapper object.
     */
    @GET("v2/product/{product_id}/datapoints")
    Call<List<DataPointsResponse>> getDataPointList(@Path("product_id") String productId);

    @POST("v2/share/device")
    Call<ShareDeviceResponse> shareDevice(@Body ShareDeviceRequest request);

    /**
     * Generic wrapper for bodies of the form {"list": [...]}; the element type comes from the Call
     * type that declares it.
     */
    class ListResponse<T> {
        public List<T> list;
    }

    class SubscribeDevicesResponse {
        public List<Device> list;

        public static class Device {
            public int id;
            public String mac;
            @SerializedName("product_id")
            public String productId;
            /**
             * A reply without is_online leaves this false.
             */
            @SerializedName("is_online")
            public boolean isOnline;
        }
    }

    /**
     * Serialized as a JSON array of numbers under device_list.
     */
    class QueryDeviceInfos {
        @SerializedName("device_list")
        public int[] deviceList;
    }

    /**
     * pairing.id is the decimal pairing id, pairing.key the pairing signature in hex.
     */
    class PairingInfo {
        public String id;
        public String key;
    }

    class SubscribedInfo {
        public PairingInfo pairing;
    }

    /**
     * The device id is text here, although the paths take it as an int.
     */
    class DeviceInfo {
        @SerializedName("device_id")
        public String deviceId;
        public SubscribedInfo info;
    }

    class UnSubscribeRequest {
        @SerializedName("device_id")
        public int deviceId;
    }

    class DeviceOnlineStateRequest {
        public List<Integer> devices;
    }

    /**
     * The online state of each device asked for.
     */
    class DeviceOnlineStateResponse {
        public List<DeviceOnlineState> list;

        public static class DeviceOnlineState {
            @SerializedName("device_id")
            public int deviceId;
            @SerializedName("is_online")
            public boolean isOnline;
        }
    }

    class DeviceResponse {
    }

    class DataPointsResponse {
        public int index;
        /**
         * type and source are enums, so their wire form is set by the adapter registered for each
         * type, such as the int written by ApplicationEnumJsonAdapter.
         */
        public XLinkRestfulEnum.DataPointType type;
        public String id;
        public String name;
        /**
         * max and min are longs, so bounds beyond the int range fit.
         */
        public long max;
        public long min;
        public String description;
        public String symbol;
        @SerializedName("is_collect")
        public boolean isCollect;
        @SerializedName("is_read")
        public boolean isRead;
        @SerializedName("is_write")
        public boolean isWrite;
        @SerializedName("is_system")
        public boolean isSystem;
        @SerializedName("default_value")
        public String defaultValue;
        public String expression;
        public XLinkRestfulEnum.DataPointSource source;
        @SerializedName("field_name")
        public String fieldName;
        @SerializedName("ui_visible")
        public UiVisible uiVisible;

        public static class UiVisible {
            public boolean control;
            public boolean state;
        }
    }

    /**
     * Written by json.DeviceFunctionJsonAdapter.ShareDeviceAdapter.
     */
    class ShareDeviceRequest {
        public int deviceId;
        public String user;
        public int userId;
        public String openId;
        public XLinkRestfulEnum.UserSource openIdSource;
        public XLinkRestfulEnum.ShareMode mode;
        public XLinkRestfulEnum.DeviceAuthority authority;
        public int expire;
        public String extend;
    }

    class ShareDeviceResponse {
    }

    /**
     * Data point values by index, read by json.DeviceFunctionJsonAdapter.
     */
    class ProductVDeviceResponse {
        /**
         * The map is created with the object and is final, so the adapter fills it in place
         * instead of replacing it.
         */
        public final Map<Integer, JsonElement> dataPoints = new HashMap<>();
    }

    class DeviceSnapshotResponse {

        public static class Snapshot {
            /**
             * Like ProductVDeviceResponse.dataPoints, this is filled in place by
             * DeviceSnapshotAdapter.
             */
            public final Map<Integer, JsonElement> dataPoints = new HashMap<>();
        }
    }
}
