/*
 * Loads the devices of one home for a user and prepares each of them for connection. After execute
 * checks the user and home ids, one asynchronous chain runs through HTTP callbacks. It fetches the
 * home's device list, then the user's subscribed pairing data for those devices, and then reads
 * pairing entries from the user's properties, but only for devices still lacking pairing. Pairing
 * data that is found is registered with XLinkCoreDeviceManager, keyed by MAC. Every path past a
 * non-empty device list ends in connectAndFinish, which starts the connections and sets the task
 * result.
 */
package cn.aldevia.sdk.v5.module.http;

import cn.aldevia.restful.api.app.DeviceApi;
import cn.aldevia.restful.api.app.HomeApi;
import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.common.http.HttpRunnable;
import cn.aldevia.sdk.common.http.SimpleHttpCallback;
import org.json.JSONException;
import org.json.JSONObject;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.inner.PairingReadable;
import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceManager;
import cn.aldevia.sdk.core.task.XLinkTask;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.v5.manager.XLinkDataPointManager;
import cn.aldevia.sdk.v5.manager.XLinkDeviceManager;
import cn.aldevia.sdk.v5.manager.XLinkHttpProxy;
import cn.aldevia.sdk.v5.manager.XLinkUserManager;
import cn.aldevia.sdk.v5.model.XDevice;
import cn.aldevia.sdk.v5.module.main.XLinkSDK;
import cn.aldevia.sdk.v5.util.DeviceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * <p>This Task can fetch devices in the home specify by param homeId. You can config it
 * to try connect the device over local-network automatically or not. Besides that, once
 * some device has been retrieved, try to fetch the pairing infos also.</p>
 */
public class XLinkSyncHomeDeviceListTask extends XLinkTask<List<XDevice>> {
    /**
     * Used both as the task name and as the log tag.
     */
    private static final String logTag = "XLinkSyncHomeDeviceListTask";

    /**
     * Zero or negative means unset; execute then replaces it with the uid of the logged-in user.
     */
    private int userId;
    private String homeId;
    private boolean connectLocal;

    private XLinkSyncHomeDeviceListTask(Builder builder) {
        super(builder);
        userId = builder.userId;
        homeId = builder.homeId;
        connectLocal = builder.connectLocal;

        setTaskName(logTag);
    }

    @Override
    public void execute() throws Exception {
        // Falls back to the current logged-in user when the builder left userId at its default of
        // 0 or gave a negative value.
        if (userId <= 0) {
            userId = XLinkUserManager.getInstance().getUid();
        }

        // A value that is still non-positive after the fallback means no user is available, so the
        // task fails with PARAMS_NOT_EXIST before any request is sent.
        if (userId <= 0) {
            setError(new XLinkCoreException("invalid userId:" + userId, XLinkErrorCodes.PARAMS_NOT_EXIST));
            return;
        }
        if (StringUtil.isEmpty(homeId)) {
            setError(new XLinkCoreException("invalid homeId:" + homeId, XLinkErrorCodes.PARAMS_NOT_EXIST));
            return;
        }
        // Starts the asynchronous chain; the task result is set later from a callback, not on
        // return from execute.
        fetchHomeDevices();
    }

    private void fetchHomeDevices() {
        XLinkHttpProxy.getInstance().getHomeDevices(homeId).enqueue(
                new SimpleHttpCallback<HomeApi.HomeDevicesResponse>() {
                    @Override
                    public void onSuccess(HomeApi.HomeDevicesResponse result) {
                        // A home with no devices finishes at once with an empty list, skipping the
                        // pairing lookups and all connection work.
                        if (result == null
                                || result.list.size() <= 0) {
                            setResult(Collections.<XDevice>emptyList());
                        } else {
                            fetchSubscribedPairings(result.list);
                        }
                    }

                    @Override
                    public void onError(int httpCode, Throwable throwable) {
                        // A failure of this first request fails the whole task, unlike the later
                        // pairing lookups, whose failures are tolerated.
                        setError(XLinkErrorCodeHelper.wrapXLinkCoreException(throwable));
                    }

                    @Override
                    public void onCancel(HttpRunnable<HomeApi.HomeDevicesResponse> httpRunnable) {
                        // A cancelled HTTP call cancels the task as well.
                        cancel();
                    }
                });
    }

    /**
     * Asks the server, in one request, for the user's subscription info for all home devices and
     * registers any pairing id and key it returns. macToId starts with every device and loses each
     * device whose subscription entry matched, so what remains decides whether the user properties
     * must be consulted.
     */
    private void fetchSubscribedPairings(final List<HomeApi.HomeDevicesResponse.Device> devices) {
        // Keyed by MAC; if two devices share a MAC, the later id overwrites the earlier one.
        final Map<String, Integer> macToId = new HashMap<>();
        int[] appDeviceIds = new int[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            HomeApi.HomeDevicesResponse.Device device = devices.get(i);
            appDeviceIds[i] = device.id;
            macToId.put(device.mac, device.id);
        }
        XLog.d(logTag, "start getting subscribed devices pair info");
        XLinkHttpProxy.getInstance().getDeviceSubscribedInfoList(userId, appDeviceIds)
                .enqueue(new SimpleHttpCallback<DeviceApi.ListResponse<DeviceApi.DeviceInfo>>() {
                    @Override
                    public void onSuccess(DeviceApi.ListResponse<DeviceApi.DeviceInfo> result) {
                        XLog.d(logTag, "get user subscribed info success");
                        if (result.list != null && result.list.size() > 0) {
                            for (DeviceApi.DeviceInfo info: result.list) {
                                for (HomeApi.HomeDevicesResponse.Device device: devices) {
                                    // Subscription entries carry the device id as a string, so id
                                    // 42 matches deviceId "42"; only entries with non-null pairing
                                    // data count.
                                    if (StringUtil.equals(info.deviceId, String.valueOf(device.id))
                                            && info.info != null && info.info.pairing != null) {
                                        DeviceApi.PairingInfo pairing = info.info.pairing;
                                        try {
                                            // pairing.id must parse as an Integer; a non-numeric
                                            // id throws and lands in the catch below.
                                            short pairingId = ByteUtil.intSubLastShort(Integer.valueOf(pairing.id));
                                            byte[] pairingKey = ByteUtil.hexToBytes(pairing.key);
                                            XLog.d(logTag, "generate pairing info for " + device.mac);
                                            XLinkCoreDeviceManager.getInstance()
                                                    .createPairing(device.mac, pairingId, pairingKey);
                                        } catch (Exception ex) {
                                            XLog.e(logTag, null,
                                                    "parse pairing info fail id=", pairing.id,
                                                    " key=", pairing.key,
                                                    " with ex=", ex.getMessage());
                                        }

                                        // The device is removed even when parsing failed, so it is
                                        // not retried from user properties; break stops at the
                                        // first device that matches this entry.
                                        macToId.remove(device.mac);
                                        break;
                                    }
                                }
                            }
                        }

                        // fetch user properties has pairing info if some devices are not subscribed
                        if (macToId.size() > 0) {
                            // Example: home devices with ids 1 and 2 and subscription info only
                            // for "1"; device 1 is paired and removed, device 2 remains, so the
                            // properties lookup runs for it alone.
                            fetchUserProperties(devices, macToId, userId);
                        } else {
                            connectAndFinish(devices);
                        }
                    }

                    @Override
                    public void onError(int httpCode, Throwable throwable) {
                        XLog.d(logTag, "get user subscribed info failure:" + throwable);
                        // fail to get user subscribed info, just ignored it
                        connectAndFinish(devices);
                    }
                });
    }

    /**
     * Fetches the property JSON for the given uid; whether the call succeeds or fails, the task
     * moves on to connectAndFinish, so pairing from this source is best effort.
     */
    private void fetchUserProperties(@NotNull final List<HomeApi.HomeDevicesResponse.Device> devices,
                                     @NotNull final Map<String, Integer> macToId,
                                     final int uid) {
        XLog.d(logTag, "get user properties");
        XLinkHttpProxy.getInstance().getUserProperty(uid)
                .enqueue(new SimpleHttpCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        XLog.d(logTag, "get user properties success");
                        // The pairings are registered here, before connectAndFinish starts the
                        // device connections.
                        applyUserPairingInfo(macToId, result);
                        connectAndFinish(devices);
                    }

                    @Override
                    public void onError(int httpCode, Throwable throwable) {
                        XLog.d(logTag, "get user properties failure:" + throwable);
                        connectAndFinish(devices);
                    }
                });
    }

    /**
     * Reads PAIRING_INFO, an object keyed by MAC whose values hold the pairing id under "first"
     * and the hex key under "second", and creates pairings for MACs still in macToId. Pairings
     * with a valid session are then sent back as subscription info for the current user.
     */
    private void applyUserPairingInfo(@NotNull final Map<String, Integer> macToId, final String properties) {
        XLog.d(logTag, "get user properties:" + properties);

        try {
            JSONObject obj = new JSONObject(properties);
            if (obj.has("PAIRING_INFO")) {
                JSONObject pairingInfo = obj.getJSONObject("PAIRING_INFO");
                // Keyed by device id, taken from macToId, because the upload call takes an id
                // rather than a MAC.
                Map<Integer, PairingReadable> pairingMap = new HashMap<>(macToId.size());
                Iterator<String> iter = pairingInfo.keys();
                while(iter.hasNext()) {
                    String mac = iter.next();
                    JSONObject infoObj = pairingInfo.getJSONObject(mac);
                    // MACs already paired from subscription info, or not in this home, skip this
                    // block and fall through to the invalid-pair log.
                    if (macToId.containsKey(mac)) {
                        // A missing field stays empty, and an empty id fails Integer.valueOf,
                        // which sends the entry to the invalid-pair log.
                        String pairingIdStr = "";
                        String pairingKeyStr = "";

                        if (infoObj.has("first")) {
                            pairingIdStr = infoObj.getString("first");
                        }

                        if (infoObj.has("second")) {
                            pairingKeyStr = infoObj.getString("second");
                        }

                        byte[] pairingKey = ByteUtil.hexToBytes(pairingKeyStr);
                        try {
                            short pairingId = ByteUtil.intSubLastShort(Integer.valueOf(pairingIdStr));
                            PairingReadable info = XLinkCoreDeviceManager.getInstance().createPairing(
                                    mac, pairingId, pairingKey
                            );
                            if (info != null && info.isPairingSessionValid()) {
                                pairingMap.put(macToId.get(mac), info);
                            }
                            // Skips the invalid-pair log for a parsed entry, even when its pairing
                            // session turned out invalid and was not collected.
                            continue;
                        } catch (Exception ex) {
                            XLog.d(logTag, "can't parse pairingId for generate pairing session");
                        }
                    }
                    XLog.d(logTag, "invalid pair info" + "\n"
                        + " mac = [" + mac + "] "
                        + " " + infoObj.toString()
                    );
                }

                // Uploads use the currently logged-in uid, not the uid the properties were read
                // for, and are skipped when nobody is logged in.
                int curUid = XLinkUserManager.getInstance().getUid();
                if (pairingMap.size() > 0
                        && curUid > 0) {
                    for (Map.Entry<Integer, PairingReadable> info: pairingMap.entrySet()) {
                        // ignoring the result
                        XLinkHttpProxy.getInstance().setDeviceSubscribedInfo(curUid, info.getKey(), info.getValue())
                                .enqueue(null);
                    }
                }
            }
        } catch (JSONException ex) {
            // Malformed properties JSON only prints the stack trace; the caller still goes on to
            // connectAndFinish.
            ex.printStackTrace();
        }
    }

    /**
     * Converts the devices and starts a connection for each one with connectType 2, or 3 when
     * connectLocal is set, because bit 1 is OR-ed in.
     */
    private void connectAndFinish(List<HomeApi.HomeDevicesResponse.Device> devices) {
        List<XDevice> result = toXDevices(devices);
        int connectType = 2;
        if (connectLocal) {
            connectType |= 1;
        }

        // start all device connection
        for (XDevice device: result) {
            XLinkDeviceManager.getInstance().connectDevice(device, connectType);
            XLinkDataPointManager.getInstance().getDataPointMetaInfo(device.getProductId(), null);
        }
        // The online-state refresh is requested once, after every connection has been started, and
        // only then is the converted list set as the result.
        XLinkDeviceManager.getInstance().refreshAllDeviceOnlineState(null);

        setResult(result);
    }

    @NotNull
    private List<XDevice> toXDevices(List<HomeApi.HomeDevicesResponse.Device> devices) {
        List<XDevice> result = new ArrayList<>();
        for (HomeApi.HomeDevicesResponse.Device d : devices) {
            XDevice xDevice = DeviceHelper.parseHomeDevice(d);
            if (xDevice != null) {
                result.add(xDevice);
            }
        }
        return result;
    }

    /**
     * Defaults: userId is 0, which execute replaces with the logged-in uid; homeId is unset, which
     * makes execute fail; connectLocal comes from the SDK config.
     */
    public static class Builder extends Task.Builder<XLinkSyncHomeDeviceListTask, Builder, List<XDevice>> {
        private String homeId;
        private int userId;
        private boolean connectLocal;

        public Builder() {
            setTimeout(30000);
            // Without an SDK config, local auto-connection defaults to off; a later call to
            // setConnectLocal overrides either default.
            connectLocal = XLinkSDK.getConfig() != null
                    ? XLinkSDK.getConfig().isEnabledLocalNetworkAutoConnection()
                    : false;
        }

        public Builder setHomeId(String homeId) {
            this.homeId = homeId;
            return this;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        public Builder setConnectLocal(boolean connectLocal) {
            this.connectLocal = connectLocal;
            return this;
        }

        @Override
        public XLinkSyncHomeDeviceListTask build() {
            return new XLinkSyncHomeDeviceListTask(this);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
