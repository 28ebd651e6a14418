/*
 * Loads the user's subscribed devices from the cloud, restores pairing info for them, then
 * connects each device and returns the list as the task result. execute resolves the user id and
 * starts XLinkGetDeviceListTask. Its completion passes the raw list to loadPairingInfo, which
 * requests per-device subscribed info and registers any pairing found. Devices still without
 * pairing go to fetchUserProperties, which reads pairing data from the user's property JSON and
 * uploads valid sessions back per device. Both the success and failure branches of these HTTP
 * steps lead on to connectDevices, which sets the result.
 */
package cn.aldevia.sdk.v5.module.http;

import cn.aldevia.restful.api.app.DeviceApi;
import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.common.http.SimpleHttpCallback;
import org.json.JSONException;
import org.json.JSONObject;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.inner.PairingReadable;
import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceManager;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListener;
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
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Sync Device List.
 * this task will load subscribed device list from cloud, then connected them all.
 * This task will start {@link XLinkGetDeviceListTask} first.
 *
 * @see XLinkGetDeviceListTask
 */
public class XLinkSyncDeviceListTask extends Task<List<XDevice>> {

    private static final String logTag = "XLinkSyncDeviceListTask";

    /**
     * A value of 0 or less means the logged-in user's uid is used at execute time.
     */
    private int userId;         /**用户ID*/
    private int version = 0;    /**使用设备版本号*/
    /**
     * Decides whether local transport is added to the cloud transport in connectDevices.
     */
    private boolean connectLocal;

    private XLinkSyncDeviceListTask(Builder builder) {
        super(builder);
        this.userId = builder.userId;
        this.version = builder.version;
        this.connectLocal = builder.connectLocal;
    }

    @Override
    public String getTaskName() {
        return logTag;
    }

    public void execute() throws Exception {
        // The builder's userId wins when positive. Otherwise the current session uid is used, and
        // if that is also 0 or less the task fails with PARAMS_NOT_EXIST before any request is
        // made.
        if(userId <= 0) {
            userId = XLinkUserManager.getInstance().getUid();
        }

        if(userId <= 0) {
            setError(new XLinkCoreException("invalid userId:" + userId, XLinkErrorCodes.PARAMS_NOT_EXIST));
            return;
        }

        fetchDeviceList();
    }

    private void fetchDeviceList() {
        XLog.d(logTag, "start get device list");
        // The device list is fetched by a child task. This task only finishes later, from that
        // child's listener, through setError or setResult.
        XLinkSDK.startTask(XLinkGetDeviceListTask.newBuilder().setUserId(userId).setVersion(version).setListener(new TaskListener<DeviceApi.SubscribeDevicesResponse>() {
            @Override
            public void onStart(Task<DeviceApi.SubscribeDevicesResponse> task) {

            }

            @Override
            public void onRetry(Task<DeviceApi.SubscribeDevicesResponse> task, DeviceApi.SubscribeDevicesResponse retryResult) {

            }

            @Override
            public void onError(Task<DeviceApi.SubscribeDevicesResponse> task, Throwable error) {
                // A failure of the child task becomes this task's error, so no pairing or
                // connection steps run.
                XLog.d(logTag, "get dvice list fail:" + error.getMessage());
                setError(error);
            }

            @Override
            public void onComplete(Task<DeviceApi.SubscribeDevicesResponse> task, DeviceApi.SubscribeDevicesResponse result) {
                List<DeviceApi.SubscribeDevicesResponse.Device> devices = result.list;
                // An empty or null list ends the task at once with an empty result, skipping the
                // pairing and connect steps.
                if(devices != null && devices.size() > 0) {
                    XLog.d(logTag, "get device list:" + devices.size());
                    loadPairingInfo(devices);
                } else {
                    XLog.d(logTag, "get device list task result count: 0");
                    setResult(Collections.<XDevice>emptyList());
                }
            }
        }).build());

    }

    private void loadPairingInfo(final List<DeviceApi.SubscribeDevicesResponse.Device> devices) {
        // Maps mac to device id for every device still lacking pairing. Entries are removed as
        // pairing is found, and whatever remains drives the fallback. Two devices with the same
        // mac keep only the later id.
        final Map<String, Integer> missingParingInfoMacMap = new HashMap();
        // The ids array keeps the order of the device list and is sent as-is to the
        // subscribed-info request.
        int[] ids = new int[devices.size()];
        for(int i = 0; i < devices.size(); i ++) {
            DeviceApi.SubscribeDevicesResponse.Device device = devices.get(i);
            ids[i] = device.id;
            missingParingInfoMacMap.put(device.mac, device.id);
        }

        // load pairing info from loc api interface
        XLog.d(logTag, "start geting subscribed devices pair info");
        XLinkHttpProxy.getInstance().getDeviceSubscribedInfoList(userId, ids).enqueue(new SimpleHttpCallback<DeviceApi.ListResponse<DeviceApi.DeviceInfo>>() {
            @Override
            public void onSuccess(DeviceApi.ListResponse<DeviceApi.DeviceInfo> ret) {
                XLog.d(logTag, "get user subscribed info success");
                if (ret.list != null && ret.list.size() > 0) {
                    for (DeviceApi.DeviceInfo deviceInfo : ret.list) {
                        for (DeviceApi.SubscribeDevicesResponse.Device device : devices) {
                            // The server's deviceId is a string, so it is compared with the
                            // device's numeric id converted to text. For example, id 42 matches
                            // deviceId "42".
                            if (StringUtil.equals(deviceInfo.deviceId, String.valueOf(device.id))) {
                                if (deviceInfo.info != null && deviceInfo.info.pairing != null) {
                                    DeviceApi.PairingInfo pairingInfo = deviceInfo.info.pairing;
                                    try {
                                        // The pairing id arrives as a decimal string. It is parsed
                                        // to an int and converted to the short id used by the core
                                        // device manager. A non-numeric id throws and is logged by
                                        // the catch below.
                                        short pairingId = ByteUtil.intSubLastShort(Integer.valueOf(pairingInfo.id));
                                        byte[] pairingKey = ByteUtil.hexToBytes(pairingInfo.key);

                                        XLog.d(logTag, "generate pairing info for " + device.mac);
                                        XLinkCoreDeviceManager.getInstance().createPairing(device.mac, pairingId, pairingKey);
                                    } catch (Exception e) {
                                        XLog.e(logTag, null, "parse pairing info fail id=", pairingInfo.id, " with ex=", e.getMessage());
                                    }
                                    // The mac is removed even when parsing above failed, so a
                                    // device with unparsable pairing info is not retried through
                                    // the user-properties fallback.
                                    missingParingInfoMacMap.remove(device.mac);
                                    // Stops at the first device matching this deviceId and moves
                                    // on to the next info entry.
                                    break;
                                }
                            }
                        }
                    }
                }
                // Any mac left in the map means no usable pairing info came back for it, so the
                // user properties are consulted before connecting.
                if(missingParingInfoMacMap.size() > 0) {
                    fetchUserProperties(devices, missingParingInfoMacMap, userId);
                } else {
                    connectDevices(devices);
                }

            }

            // If the subscribed-info request fails, devices are connected without pairing data and
            // the property fallback is skipped.
            public void onError(int httpCode, Throwable throwable) {
                XLog.d(logTag, "get user subscribed info failure:" + throwable);
                connectDevices(devices);
            }
        });

    }

    // load pairing info from cloud
    private void fetchUserProperties(@NotNull final List<DeviceApi.SubscribeDevicesResponse.Device> devices, @NotNull final Map<String, Integer> missingParingInfoMacMap, int userId) {
        XLog.d(logTag, "get user properties");
        // Both outcomes end in connectDevices, so a failed property read still lets the task
        // finish with the parsed device list.
        XLinkHttpProxy.getInstance().getUserProperty(userId).enqueue(new SimpleHttpCallback<String>() {
            @Override
            public void onSuccess(String property) {
                XLog.d(logTag, "get user properties success");
                parsePairingInfo(missingParingInfoMacMap, property);
                connectDevices(devices);
            }

            public void onError(int httpCode, Throwable throwable) {
                XLog.d(logTag, "get user properties failure:" + throwable);
                connectDevices(devices);
            }
        });
    }

    /**
     * Expects a JSON object whose PAIRING_INFO member maps each mac to an object with "first" as
     * the pairing id and "second" as the hex key. Macs that are not in missingParingInfoMacMap are
     * only logged. A JSONException anywhere, including an entry that is not an object, is caught
     * at the end, so the remaining entries and the uploads are skipped.
     */
    private void parsePairingInfo(@NotNull Map<String, Integer> missingParingInfoMacMap, String property) {
        XLog.d(logTag, "get user properties, length:" + (property == null ? 0 : property.length()));
        try {
            JSONObject propertyObj = new JSONObject(property);
            if(propertyObj.has("PAIRING_INFO")) {
                JSONObject pairingInfoJSON = propertyObj.getJSONObject("PAIRING_INFO");

                // Collects pairings with a valid session, keyed by device id, so they can be
                // written back to the server after the loop.
                Map<Integer, PairingReadable> needUpdatePairingInfoMap = new HashMap(missingParingInfoMacMap.size());
                Iterator<String> macIterator = pairingInfoJSON.keys();
                while(macIterator.hasNext()) {
                    String mac = macIterator.next();
                    JSONObject pairingInfo = pairingInfoJSON.getJSONObject(mac);
                    if(missingParingInfoMacMap.containsKey(mac)) {
                        // A missing "first" leaves the id empty. Integer.valueOf then throws, the
                        // catch logs it, and the entry falls through to the invalid-pair log.
                        String id = "";
                        String key = "";
                        if(pairingInfo.has("first")) {
                            id = pairingInfo.getString("first");
                        }
                        if(pairingInfo.has("second")) {
                            key = pairingInfo.getString("second");
                        }

                        byte[] pairingKey = ByteUtil.hexToBytes(key);
                        PairingReadable pairingReadable = null;
                        try {
                            short pairingId = ByteUtil.intSubLastShort(Integer.valueOf(id));
                            pairingReadable = XLinkCoreDeviceManager.getInstance().createPairing(mac, pairingId, pairingKey);

                            // Only pairings whose session is valid are queued for upload. An
                            // invalid one is still created locally but not sent back.
                            if(pairingReadable != null && pairingReadable.isPairingSessionValid()) {
                                needUpdatePairingInfoMap.put(missingParingInfoMacMap.get(mac), pairingReadable);
                            }
                            // Skips the invalid-pair log once createPairing has run, whether or
                            // not the session was valid.
                            continue;
                        } catch (Exception e) {
                            XLog.d(logTag, "can't parse pairingId for generate pairing session");
                        }
                    }
                    XLog.d(logTag, "invalid pair info\n mac = [" + mac + "]");
                }

                // Uploads use the current session uid rather than this task's userId. If no user
                // is logged in (uid 0 or less), nothing is sent back.
                int tmpUid = XLinkUserManager.getInstance().getUid();
                if(needUpdatePairingInfoMap.size() > 0 && tmpUid > 0) {
                    Set<Map.Entry<Integer, PairingReadable>> entries = needUpdatePairingInfoMap.entrySet();
                    for(Map.Entry<Integer, PairingReadable> entry: entries) {
                        // Each upload is enqueued with a null callback, so its outcome neither
                        // delays nor changes this task's result.
                        XLinkHttpProxy.getInstance().setDeviceSubscribedInfo(tmpUid, entry.getKey(), entry.getValue()).enqueue(null);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void connectDevices(List<DeviceApi.SubscribeDevicesResponse.Device> devices) {
        List<XDevice> xDevices = parseDevices(devices);

        // Transport is a bit set. The value 2 is always included, and 1 is OR'd in when
        // connectLocal is set, giving 3. Without local connection it stays 2.
        int transport = 2;
        if(connectLocal) {
            transport |= 1;
        }
        for(XDevice device : xDevices) {
            XLinkDeviceManager.getInstance().connectDevice(device, transport);
            // Requests data point meta info for each device's product with a null listener. The
            // result is not awaited.
            XLinkDataPointManager.getInstance().getDataPointMetaInfo(device.getProductId(), null);
        }
        // The online state is refreshed from the raw response list, which can include devices that
        // parseDevices dropped.
        XLinkDeviceManager.getInstance().refreshAllDeviceOnlineState(devices);

        // The result holds only the devices that parsed, so it can be shorter than the list
        // returned by the server.
        setResult(xDevices);
    }

    private List<XDevice> parseDevices(List<DeviceApi.SubscribeDevicesResponse.Device> devices) {
        List<XDevice> xDevices = new ArrayList<>();
        for (DeviceApi.SubscribeDevicesResponse.Device result : devices) {
            // Devices for which DeviceHelper returns null are skipped rather than failing the
            // task.
            XDevice device = DeviceHelper.parseSubscribeDevice(result);
            if(device != null) {
                xDevices.add(device);
            }
        }
        return xDevices;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public final static class Builder extends Task.Builder<XLinkSyncDeviceListTask,Builder, List<XDevice>> {
        /**
         * A value of 0 by default, so without setUserId the task falls back to the logged-in user.
         */
        private int userId;         /**用户ID*/
        private int version = 0;    /**使用设备版本号*/
        private boolean connectLocal;

        private Builder() {
            // The default timeout for the whole sync chain is 30000. connectLocal defaults to the
            // SDK config's local-network auto-connection flag, or false when no config is set.
            // setConnectLocal overrides that default.
            this.setTimeout(30000);
            this.connectLocal = XLinkSDK.getConfig() != null ? XLinkSDK.getConfig().isEnabledLocalNetworkAutoConnection() : false;
        }

        @Override
        public XLinkSyncDeviceListTask build() {
            return new XLinkSyncDeviceListTask(this);
        }

        public Builder setConnectLocal(boolean connectLocal) {
            this.connectLocal = connectLocal;
            return this;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        public Builder setVersion(int version) {
            this.version = version;
            return this;
        }
    }
}
