package cn.aldevia.sdk.v5.manager;

import cn.aldevia.restful.api.app.DeviceApi;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.common.data.Filterable;
import cn.aldevia.sdk.common.handler.XHandlerable;
import cn.aldevia.sdk.common.handler.XLinkHandlerHelper;
import cn.aldevia.sdk.common.handler.XLooperable;
import cn.aldevia.sdk.common.http.SimpleHttpCallback;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceManager;
import cn.aldevia.sdk.core.java.mqtt.LocalMQTTClientManager;
import cn.aldevia.sdk.core.java.xlinkpro.XLinkUdpServerManager;
import cn.aldevia.sdk.core.model.StateSource;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListenerAdapter;
import cn.aldevia.sdk.v5.base.XLinkEnvironmentNotifyHelper;
import cn.aldevia.sdk.v5.listener.XLinkDeviceStateListener;
import cn.aldevia.sdk.v5.model.XDevice;
import cn.aldevia.sdk.v5.module.connection.XLinkLocalConnectionTask;
import cn.aldevia.sdk.v5.module.main.XLinkConfig;
import cn.aldevia.sdk.v5.module.main.XLinkSDK;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The app's device registry and connection driver. Each device is kept by its tag with the links
 * asked for it (connection flags: bit 1 local, bit 2 cloud). The cloud link is the device's cloud
 * session, opened while the SDK's cloud connection is up; the local link is one
 * XLinkLocalConnectionTask per device, started once the device's client has joined the local
 * gateway (discovery finds it). Listeners hear each state change of a device.
 */
public class XLinkDeviceManager {
    private static final String TAG = "XLinkDeviceManager";
    static final int MSG_RETRY_SUBSCRIBE = 101;
    static final int MSG_REFRESH_ONLINE_STATE = 103;
    static final int MSG_REMOVE_DEVICE = 104;
    static final int MSG_UPLOAD_PAIRING_INFO = 105;
    static final int MSG_NOTIFY_DEVICE_CHANGED = 106;
    static final int MSG_CONNECT_LOCAL = 203;
    static final int MSG_DISCONNECT_LOCAL = 204;
    static final int MSG_CHECK_LOCAL_CONNECTION = 300;

    /**
     * Where devices are kept beyond memory. None is set, so removals only affect memory.
     */
    interface DeviceStorage {
        void removeDevice(@NotNull String deviceTag);
    }

    final InnerDeviceStore mDevices = new InnerDeviceStore();
    final List<XLinkDeviceStateListener> deviceStateListeners = new CopyOnWriteArrayList<>();
    /* tags of devices whose cloud session waits for the cloud connection */
    final Set<String> pendingSubscribeDeviceTags = new HashSet<>();
    final Set<String> pendingPairingUploadDeviceTags = new HashSet<>();
    DeviceManageInterceptor localConnector = new XLinkCoreDeviceManageInterceptor();
    XHandlerable messageHandler;
    DeviceStorage mDeviceStorage;

    private final Map<String, XLinkLocalConnectionTask> mLocalConnectionTasks = new ConcurrentHashMap<>();
    /* mac -> pairing id and hex signature, the user property PAIRING_INFO */
    private final Map<String, PairInfo<String, String>> mPairingMap = new ConcurrentHashMap<>();
    private final DeviceMgrCloudListener mCloudListener = new DeviceMgrCloudListener();
    private final LocalConnectStateListener mLocalConnectStateListener = new LocalConnectStateListener();
    private final LocalDataPointListener mLocalDataPointListener = new LocalDataPointListener();
    private final DeviceMgrDiscoveryHandle mDiscoveryHandle = new DeviceMgrDiscoveryHandle();
    private NetworkChangedHandler mNetworkChangedHandler;

    private XLinkDeviceManager() {
        mDevices.setOnDataChangedListener(new DeviceMgrDataChangedListener(this));
    }

    private static class LazyHolder {
        private static final XLinkDeviceManager INSTANCE = new XLinkDeviceManager();
    }

    public static XLinkDeviceManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Runs the manager's messages on the given looper and registers it with the cloud connection,
     * the core SDK (device clients), the local data points, discovery and network changes.
     */
    public void init(XLooperable looper) {
        messageHandler = XLinkHandlerHelper.getInstance().getHandlerable(looper);
        messageHandler.setXHandleMsgAction(new DeviceManagerMessageHandler());
        XLinkHandlerHelper.getInstance().prepareLooperable(messageHandler, messageHandler.getXLooper());
        XLinkConfig config = XLinkSDK.getConfig();
        if (config != null) {
            localConnector = config.getInterpcetorProvider().getDeviceManageInterceptor();
        }
        mNetworkChangedHandler = new NetworkChangedHandler(messageHandler);
        XLinkEnvironmentNotifyHelper.getInstance().addEnvironmentChangedListener(mNetworkChangedHandler);
        XLinkCloudConnectionManager.getInstance().addCloudListener(mCloudListener);
        XLinkCoreSDK.getInstance().addCoreSDKListener(mLocalConnectStateListener);
        LocalMQTTClientManager.getInstance().addDataPointListener(mLocalDataPointListener);
        XLinkUdpServerManager.getInstance().addUdpDataListener(mDiscoveryHandle);
    }

    /**
     * Stops every device's links and forgets the devices.
     */
    public void deinit() {
        XLinkUdpServerManager.getInstance().removeUdpDataListener(mDiscoveryHandle);
        LocalMQTTClientManager.getInstance().removeDataPointListener(mLocalDataPointListener);
        XLinkCoreSDK.getInstance().removeCoreSDKListener(mLocalConnectStateListener);
        XLinkCloudConnectionManager.getInstance().removeCloudListener(mCloudListener);
        XLinkEnvironmentNotifyHelper.getInstance().removeEnvironmentChangedListener(mNetworkChangedHandler);
        for (XLinkLocalConnectionTask task : mLocalConnectionTasks.values()) {
            task.disconnectConnection();
            task.cancel();
        }
        mLocalConnectionTasks.clear();
        if (messageHandler != null) {
            messageHandler.releaseXHandler();
            messageHandler = null;
        }
        synchronized (pendingSubscribeDeviceTags) {
            pendingSubscribeDeviceTags.clear();
        }
        synchronized (pendingPairingUploadDeviceTags) {
            pendingPairingUploadDeviceTags.clear();
        }
        localConnector.release();
        mDevices.clear();
        mPairingMap.clear();
    }

    public void addDeviceStateListener(XLinkDeviceStateListener listener) {
        if (listener != null && !deviceStateListeners.contains(listener)) {
            deviceStateListeners.add(listener);
        }
    }

    public void removeDeviceStateListener(XLinkDeviceStateListener listener) {
        deviceStateListeners.remove(listener);
    }

    public boolean containsKey(String deviceTag) {
        return mDevices.containsKey(deviceTag);
    }

    @Nullable
    public XDevice getDevice(String deviceTag) {
        return mDevices.get(deviceTag);
    }

    @Nullable
    XLinkInnerDevice getInnerDevice(String deviceTag) {
        return (XLinkInnerDevice) mDevices.get(deviceTag);
    }

    /**
     * The links asked for the device (bit 1 local, bit 2 cloud); 0 for an unknown device.
     */
    public int getDeviceConnectionFlag(String deviceTag) {
        XLinkInnerDevice innerDevice = getInnerDevice(deviceTag);
        return innerDevice != null ? innerDevice.getConnectionFlags() : 0;
    }

    @NotNull
    public XDevice.State getDeviceLocalState(String deviceTag) {
        return localConnector.interceptDeviceLocalState(getInnerDevice(deviceTag));
    }

    @NotNull
    public XDevice.State getDeviceCloudState(String deviceTag) {
        return localConnector.interceptDeviceCloudState(getInnerDevice(deviceTag));
    }

    /**
     * CONNECTED when either link is, else CONNECTING when either is, else DISCONNECTED.
     */
    @NotNull
    public XDevice.State getDeviceConnectedState(String deviceTag) {
        XDevice.State local = getDeviceLocalState(deviceTag);
        XDevice.State cloud = getDeviceCloudState(deviceTag);
        if (local == XDevice.State.CONNECTED || cloud == XDevice.State.CONNECTED) {
            return XDevice.State.CONNECTED;
        }
        if (local == XDevice.State.CONNECTING || cloud == XDevice.State.CONNECTING) {
            return XDevice.State.CONNECTING;
        }
        return XDevice.State.DISCONNECTED;
    }

    /**
     * Adds the device (or takes its data into the known one) and sets its links to the flags:
     * bit 2 opens its cloud session, bit 1 starts its local link; a link whose bit is clear is
     * closed.
     */
    public void connectDevice(XDevice device, int flags) {
        if (device == null) {
            return;
        }
        String deviceTag = device.getDeviceTag();
        XLinkInnerDevice innerDevice = getInnerDevice(deviceTag);
        if (innerDevice == null) {
            innerDevice = new XLinkInnerDevice(device);
            mDevices.put(deviceTag, innerDevice);
        } else if (innerDevice != device) {
            innerDevice.mergeWithCoreDevice(device);
            innerDevice.innerMergeXDevice(device);
        }
        if (innerDevice != device) {
            // the local connection task pairs a shared device by its source and share ticket
            innerDevice.setSubscriptionSource(device.getSubscriptionSource());
            innerDevice.setPendingShareTicket(device.getPendingShareTicket());
        }
        XLog.d(TAG, "connect device " + deviceTag + " with flags " + flags);
        innerDevice.setConnectionFlags(flags);

        if (innerDevice.isRequestCloudConnection()) {
            if (!innerDevice.isCloudSessionOpened()) {
                openCloudSession(innerDevice);
            }
        } else if (innerDevice.isCloudSessionOpened()) {
            closeCloudSession(innerDevice);
        }

        if (innerDevice.isRequestLocalConnection()) {
            connectDeviceLocal(deviceTag);
        } else if (mLocalConnectionTasks.containsKey(deviceTag)) {
            sendMessage(MSG_DISCONNECT_LOCAL, deviceTag);
        }
    }

    /**
     * Starts the local link of a known device: discovery of its client, then its local connection
     * task.
     */
    public void connectDeviceLocal(String deviceTag) {
        sendMessage(MSG_CONNECT_LOCAL, deviceTag);
    }

    public void disconnectDeviceLocal(String deviceTag) {
        XLinkInnerDevice innerDevice = getInnerDevice(deviceTag);
        if (innerDevice != null) {
            innerDevice.removeConnectionFlags(1);
            sendMessage(MSG_DISCONNECT_LOCAL, deviceTag);
        }
    }

    /**
     * Stops both links of the device and forgets it.
     */
    public void removeDevice(XDevice device) {
        if (device == null) {
            return;
        }
        XLinkInnerDevice innerDevice = getInnerDevice(device.getDeviceTag());
        if (innerDevice != null) {
            releaseConnections(innerDevice);
            localConnector.removeDevice(innerDevice.getDeviceTag());
            mDevices.removeByKey(innerDevice.getDeviceTag());
            mPairingMap.remove(innerDevice.getMacAddress());
        }
    }

    /**
     * The device's local connection task while its local link runs, else null.
     */
    @Nullable
    public XLinkLocalConnectionTask getLocalConnectionTask(XDevice device) {
        return device == null ? null : mLocalConnectionTasks.get(device.getDeviceTag());
    }

    @NotNull
    public Map<String, PairInfo<String, String>> getPairingMap() {
        return mPairingMap;
    }

    /**
     * Takes what the core knows of the device's client (address, protocol, pairing support) into
     * the device and into the known copy.
     */
    public void updateLocalCoreDeviceInfo(XDevice device) {
        if (device == null) {
            return;
        }
        final String deviceTag = device.getDeviceTag();
        for (XLinkCoreDevice coreDevice : XLinkCoreDeviceManager.getInstance().filterDevices(new Filterable<XLinkCoreDevice>() {
            @Override
            public boolean isMatch(XLinkCoreDevice value) {
                return deviceTag.equals(value.getDeviceTag());
            }
        })) {
            device.mergeWithCoreDevice(coreDevice);
            XLinkInnerDevice innerDevice = getInnerDevice(deviceTag);
            if (innerDevice != null) {
                innerDevice.mergeWithCoreDevice(coreDevice);
            }
        }
    }

    /**
     * Sets the local state the device's local connection task reached.
     */
    public void updateDeviceLocalState(String deviceTag, XDevice.State state) {
        XLinkInnerDevice innerDevice = getInnerDevice(deviceTag);
        if (innerDevice != null) {
            innerDevice.setLocalState(state);
        }
    }

    /**
     * Queues the upload of the device's pairing to the cloud (its subscribed info); failed uploads
     * are tried again later.
     */
    public void uploadDevicesPairingInfo(String deviceTag) {
        synchronized (pendingPairingUploadDeviceTags) {
            pendingPairingUploadDeviceTags.add(deviceTag);
        }
        sendMessage(MSG_UPLOAD_PAIRING_INFO, null);
    }

    void removePendingPairingUpload(String deviceTag) {
        synchronized (pendingPairingUploadDeviceTags) {
            pendingPairingUploadDeviceTags.remove(deviceTag);
        }
    }

    /**
     * Asks for the online state of the devices: of those in the list as it gives them, or, with
     * null, of every known device from the cloud. Devices waiting for their cloud session get it
     * opened.
     */
    public void refreshAllDeviceOnlineState(@Nullable List<DeviceApi.SubscribeDevicesResponse.Device> devices) {
        sendMessage(MSG_RETRY_SUBSCRIBE, null);
        sendMessage(MSG_REFRESH_ONLINE_STATE, devices);
    }

    void refreshAllDevicesOnlineState() {
        int uid = XLinkUserManager.getInstance().getUid();
        final List<Integer> deviceIds = new ArrayList<>();
        for (XDevice device : mDevices.getValues()) {
            if (device.getDeviceId() > 0) {
                deviceIds.add(device.getDeviceId());
            }
        }
        if (uid <= 0 || deviceIds.isEmpty()) {
            return;
        }
        XLinkHttpProxy.getInstance().getDevicesOnlineState(uid, deviceIds).enqueue(new SimpleHttpCallback<DeviceApi.DeviceOnlineStateResponse>() {
            @Override
            public void onHttpSuccess(DeviceApi.DeviceOnlineStateResponse result) {
                if (result == null || result.list == null) {
                    return;
                }
                for (DeviceApi.DeviceOnlineStateResponse.DeviceOnlineState state : result.list) {
                    updateOnlineState(findInnerDevice(state.deviceId), state.isOnline);
                }
            }

            @Override
            public void onError(int httpCode, Throwable throwable) {
                XLog.d(TAG, "refresh devices' online state fail: " + throwable);
            }
        });
    }

    void refreshDevicesOnlineState(List<DeviceApi.SubscribeDevicesResponse.Device> devices) {
        for (DeviceApi.SubscribeDevicesResponse.Device device : devices) {
            updateOnlineState(findInnerDevice(device.id), device.isOnline);
        }
    }

    /**
     * An online or offline change sets the device's online state; a subscription change is told
     * to the listeners, and an unsubscribed device is then dropped.
     */
    void handleDeviceChange(DeviceChangeInfo changeInfo) {
        XLinkInnerDevice innerDevice = findInnerDevice(changeInfo.deviceId);
        if (innerDevice == null) {
            XLog.d(TAG, "change of an unknown device: " + changeInfo);
            return;
        }
        changeInfo.deviceTag = innerDevice.getDeviceTag();
        if (changeInfo.type == DeviceChangeInfo.TYPE_PROP_CHANGE) {
            updateOnlineState(innerDevice, changeInfo.online);
            return;
        }
        if (!changeInfo.isSubscribed()) {
            releaseConnections(innerDevice);
        }
        sendMessage(MSG_NOTIFY_DEVICE_CHANGED, changeInfo);
        if (!changeInfo.isSubscribed()) {
            sendMessage(MSG_REMOVE_DEVICE, changeInfo.deviceTag);
        }
    }

    /**
     * True while discovery found a device whose local link is asked for and not up.
     */
    boolean shouldConnectDevice(String deviceTag) {
        XLinkInnerDevice innerDevice = getInnerDevice(deviceTag);
        return innerDevice != null && innerDevice.isRequestLocalConnection() && !innerDevice.isLocalConnected()
                && !localConnector.interceptLocalConnection(deviceTag);
    }

    /**
     * Brings the local link to what is asked: with local asked for, its connection task is
     * started, or told to connect again; else it is stopped.
     */
    synchronized void checkLocalConnection(String deviceTag) {
        XLinkInnerDevice innerDevice = getInnerDevice(deviceTag);
        if (innerDevice == null) {
            return;
        }
        if (!innerDevice.isRequestLocalConnection()) {
            tryRemoveLocalSession(innerDevice);
            return;
        }
        if (localConnector.interceptLocalConnection(deviceTag)) {
            return;
        }
        XLinkLocalConnectionTask task = mLocalConnectionTasks.get(deviceTag);
        if (task != null && task.getState() != Task.State.STOPPED) {
            task.retryConnection();
        } else if (XLinkCoreSDK.getInstance().isCoreDeviceConnected(deviceTag)) {
            startLocalConnectionTask(innerDevice);
        }
    }

    void checkLocalConnectionDelayed(String deviceTag, int delayMillis) {
        if (messageHandler != null) {
            messageHandler.sendXMessageDelayed(XLinkHandlerHelper.getInstance().getMessageable(MSG_CHECK_LOCAL_CONNECTION, deviceTag), delayMillis);
        }
    }

    /**
     * Starts discovery of the device's client, and its local link if the client is there.
     */
    void tryConnectLocalDevice(XLinkInnerDevice innerDevice) {
        if (!innerDevice.isRequestLocalConnection()) {
            return;
        }
        XLinkCoreDeviceManager.getInstance().connectDevice(innerDevice.getMacAddress(), innerDevice.getProductId());
        checkLocalConnection(innerDevice.getDeviceTag());
    }

    /**
     * Stops the device's local link (its task closes the local session) and its discovery.
     */
    synchronized void tryRemoveLocalSession(XLinkInnerDevice innerDevice) {
        XLinkLocalConnectionTask task = mLocalConnectionTasks.remove(innerDevice.getDeviceTag());
        if (task != null) {
            task.disconnectConnection();
            task.cancel();
        }
        XLinkCoreDeviceManager.getInstance().cancelDiscoverDevice(innerDevice.getMacAddress(), innerDevice.getProductId());
        if (innerDevice.getLocalState() != XDevice.State.DISCONNECTED) {
            updateDeviceState(innerDevice, XDevice.State.DISCONNECTED, StateSource.LOCAL);
        }
    }

    void onLocalDisconnected(XLinkInnerDevice innerDevice) {
        updateDeviceState(innerDevice, XDevice.State.DISCONNECTED, StateSource.LOCAL);
    }

    void onWifiAvailable() {
        for (XDevice device : mDevices.getValues()) {
            connectDeviceLocal(device.getDeviceTag());
        }
    }

    void onWifiUnavailable() {
        for (XDevice device : mDevices.getValues()) {
            sendMessage(MSG_DISCONNECT_LOCAL, device.getDeviceTag());
        }
    }

    /**
     * Sets one link's state of the device (local, else its cloud session) and tells the listeners
     * the device's state.
     */
    void updateDeviceState(XLinkInnerDevice innerDevice, XDevice.State state, StateSource source) {
        if (source == StateSource.LOCAL) {
            innerDevice.setLocalState(state);
        } else {
            innerDevice.setCloudSessionState(state);
        }
        notifyDeviceStateChanged(innerDevice);
    }

    void onCloudSessionOpened(XLinkInnerDevice innerDevice) {
        synchronized (pendingSubscribeDeviceTags) {
            pendingSubscribeDeviceTags.remove(innerDevice.getDeviceTag());
        }
        innerDevice.setCloudSessionState(XDevice.State.CONNECTED);
        notifyDeviceStateChanged(innerDevice);
    }

    void onCloudSessionClosed(XLinkInnerDevice innerDevice) {
        innerDevice.setCloudSessionState(XDevice.State.DISCONNECTED);
        notifyDeviceStateChanged(innerDevice);
    }

    /**
     * The cloud connection is down: the session is gone, and is opened again once it is back.
     */
    void onCloudDisconnected(XLinkInnerDevice innerDevice) {
        releaseCloudSession(innerDevice.getDeviceTag());
        if (innerDevice.isRequestCloudConnection()) {
            synchronized (pendingSubscribeDeviceTags) {
                pendingSubscribeDeviceTags.add(innerDevice.getDeviceTag());
            }
        }
        if (innerDevice.getCloudSessionState() != XDevice.State.DISCONNECTED) {
            onCloudSessionClosed(innerDevice);
        }
    }

    /**
     * Forgets the device's cloud session requests in flight.
     */
    void releaseCloudSession(String deviceTag) {
        XLinkInnerDevice innerDevice = getInnerDevice(deviceTag);
        if (innerDevice != null) {
            innerDevice.mCloudOpenCallback = null;
            innerDevice.mCloudCloseCallback = null;
        }
    }

    /**
     * Opens the cloud session of a device waiting for it since the cloud connection went down.
     */
    void retrySubscribeDevice(XLinkInnerDevice innerDevice) {
        if (innerDevice.isRequestCloudConnection() && !innerDevice.isCloudSessionOpened()
                && XLinkCloudConnectionManager.getInstance().isCloudConnected()) {
            requestCloudSession(innerDevice);
        }
    }

    void onDeviceAdded(String deviceTag) {
        XLog.d(TAG, "device added: " + deviceTag);
    }

    private void openCloudSession(XLinkInnerDevice innerDevice) {
        if (!XLinkCloudConnectionManager.getInstance().isCloudConnected()) {
            synchronized (pendingSubscribeDeviceTags) {
                pendingSubscribeDeviceTags.add(innerDevice.getDeviceTag());
            }
            return;
        }
        requestCloudSession(innerDevice);
    }

    private void requestCloudSession(XLinkInnerDevice innerDevice) {
        if (innerDevice.mCloudOpenCallback != null) {
            return;
        }
        innerDevice.mCloudOpenCallback = new CloudOpenSessionCallback();
        innerDevice.mCloudOpenCallback.setDeviceTag(innerDevice.getDeviceTag());
        XLog.d(TAG, "open cloud session for device:" + innerDevice.getDeviceTag());
        XLinkCoreSDK.getInstance().openSessionCloud(innerDevice.getDeviceHolder(), innerDevice.mCloudOpenCallback);
    }

    private void closeCloudSession(XLinkInnerDevice innerDevice) {
        if (innerDevice.mCloudCloseCallback == null) {
            innerDevice.mCloudCloseCallback = new CloudCloseSessionCallback();
        }
        innerDevice.mCloudCloseCallback.setDeviceTag(innerDevice.getDeviceTag());
        XLog.d(TAG, "close cloud session for device:" + innerDevice.getDeviceTag());
        XLinkCoreSDK.getInstance().closeSessionCloud(innerDevice.getDeviceHolder(), innerDevice.mCloudCloseCallback);
    }

    private void releaseConnections(XLinkInnerDevice innerDevice) {
        innerDevice.setConnectionFlags(0);
        tryRemoveLocalSession(innerDevice);
        if (innerDevice.isCloudSessionOpened()) {
            closeCloudSession(innerDevice);
        }
        synchronized (pendingSubscribeDeviceTags) {
            pendingSubscribeDeviceTags.remove(innerDevice.getDeviceTag());
        }
    }

    private void startLocalConnectionTask(final XLinkInnerDevice innerDevice) {
        final String deviceTag = innerDevice.getDeviceTag();
        XLinkLocalConnectionTask.ConnectionStateListener stateListener = new XLinkLocalConnectionTask.ConnectionStateListener() {
            @Override
            public void onDisconnected(XDevice device) {
                notifyDeviceStateChanged(innerDevice);
            }

            @Override
            public void onConnecting(XDevice device) {
                notifyDeviceStateChanged(innerDevice);
            }

            @Override
            public void onConnected(XDevice device) {
                notifyDeviceStateChanged(innerDevice);
            }
        };
        final XLinkLocalConnectionTask task = XLinkLocalConnectionTask.newBuilder()
                .setXDevice(innerDevice.getDeviceHolder())
                .setConnectionStateListener(stateListener)
                .setListener(new TaskListenerAdapter<XDevice>() {
                    @Override
                    public void onError(Task<XDevice> t, Throwable th) {
                        mLocalConnectionTasks.remove(deviceTag, t);
                    }

                    @Override
                    public void onComplete(Task<XDevice> t, XDevice result) {
                        mLocalConnectionTasks.remove(deviceTag, t);
                    }
                })
                .build();
        XLog.d(TAG, "start local connection of device:" + deviceTag);
        mLocalConnectionTasks.put(deviceTag, task);
        XLinkSDK.startTask(task);
    }

    private void updateOnlineState(@Nullable XLinkInnerDevice innerDevice, boolean online) {
        if (innerDevice == null) {
            return;
        }
        innerDevice.setIsOnline(online);
        notifyDeviceStateChanged(innerDevice);
    }

    @Nullable
    private XLinkInnerDevice findInnerDevice(final int deviceId) {
        return (XLinkInnerDevice) mDevices.filterFirstValueByValue(new Filterable<XDevice>() {
            @Override
            public boolean isMatch(XDevice value) {
                return value.getDeviceId() == deviceId;
            }
        });
    }

    private void notifyDeviceStateChanged(XLinkInnerDevice innerDevice) {
        XDevice.State state = getDeviceConnectedState(innerDevice.getDeviceTag());
        XLog.d(TAG, innerDevice.getDeviceTag() + innerDevice.getStateDesc());
        for (XLinkDeviceStateListener listener : deviceStateListeners) {
            listener.onDeviceStateChanged(innerDevice.getDeviceHolder(), state);
        }
    }

    private void sendMessage(int msgId, @Nullable Object obj) {
        if (messageHandler != null) {
            messageHandler.sendXMessage(XLinkHandlerHelper.getInstance().getMessageable(msgId, obj));
        }
    }
}
