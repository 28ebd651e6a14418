/*
 * Connects clients of the local MQTT broker to the LAN devices they carry, and serves as a single
 * shared instance. start stores a permission checker and a session delegate, replays the clients
 * that are already connected, and registers a broker listener. Each connection starts a
 * ClientInfoHelper task. Each disconnection cancels that task and removes the client's devices,
 * then notifies the listeners. Most methods share two maps: device tag to client address in
 * DeviceMapClientManager, and tag to device in XLinkInnerLocalDeviceManager. The subscribe helpers
 * build client, pairing-session and device topic sets. Each set is registered with the broker as
 * preset or dynamic topics and also as local subscriptions. Session calls go to the delegate, and
 * pairing calls go to PairingSessionManager, keyed by MAC address. start must run before anything
 * that reaches tagResolver or sessionDelegate, because both hold null until then.
 */
package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.common.data.Filterable;
import cn.aldevia.sdk.common.data.TraversalAction;
import org.json.JSONObject;
import cn.aldevia.sdk.core.advertiser.XLinkAdvertiser;
import cn.aldevia.sdk.core.java.mqtt.ClientConnectionListener;
import cn.aldevia.sdk.core.java.mqtt.ClientSession;
import cn.aldevia.sdk.core.java.mqtt.XLinkLocalMqttBroker;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.core.protocol.ProtocolManager;
import cn.aldevia.sdk.v5.module.main.XLinkSDK;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XLinkCoreDeviceManager implements PairingManager, SessionManager {

    private static final String TAG = "XLinkCoreDeviceManager";

    /**
     * 重试次数
     */
    private final HashMap<String, Integer> retryCounts;
    /**
     * 设备会话
     */
    private final Map<String, String> deviceSessions;

    /**
     * Receives onClientNotifyObtained and onClientNotifyLost. Although the set is copy-on-write,
     * add, remove and every notification loop also lock on the set itself, so a notification pass
     * never overlaps a registration.
     */
    private final Set<ClientNotifyListener> listeners;

    /**
     * broker 客户端连接监听器处理器
     */
    private final ClientConnectionListener brokerListener;
    /**
     * 会话管理
     */
    private SessionManager sessionDelegate;
    /**
     * 连接权限检查器
     */
    private PermissionChecker tagResolver;

    /**
     * Holder idiom: the instance is built the first time this is called. JVM class initialisation
     * makes that creation happen exactly once, even when several threads call at the same time.
     */
    public static XLinkCoreDeviceManager getInstance() {
        return LazyHolder.instance;
    }

    private static class LazyHolder {
        private static final XLinkCoreDeviceManager instance = new XLinkCoreDeviceManager();
    }

    /**
     * Both maps start with capacity 32. The checker and the session delegate stay null until start
     * supplies them.
     */
    private XLinkCoreDeviceManager() {
        this.retryCounts = new HashMap<>(32);
        this.deviceSessions = new HashMap<>(32);
        this.listeners = new CopyOnWriteArraySet<>();
        this.brokerListener = new BrokerClientListenerHandler();
        this.sessionDelegate = null;
        this.tagResolver = null;
    }

    /**
     * Builds six topics per device in a fixed order, so two devices give twelve entries. An empty
     * list gives an empty result, and a null list throws NullPointerException in the loop.
     */
    public List<String> getDeviceTopics(List<XLinkCoreDevice> devices) {
        List<String> topicList = new ArrayList<>();
        for (XLinkCoreDevice device : devices) {
            int deviceId = device.getDeviceId();

            // Each template is passed to buildDeviceTopic together with the numeric device id,
            // which fills the {device_id} placeholder.
            topicList.add(ProtocolConstant.buildDeviceTopic("$6/{device_id}", deviceId));
            topicList.add(ProtocolConstant.buildDeviceTopic("$8/{device_id}", deviceId));
            topicList.add(ProtocolConstant.buildDeviceTopic("$a/{device_id}", deviceId));
            topicList.add(ProtocolConstant.buildDeviceTopic("$l/{device_id}", deviceId));
            topicList.add(ProtocolConstant.buildDeviceTopic("$m/{device_id}", deviceId));
            topicList.add(ProtocolConstant.buildDeviceTopic("$y/{device_id}", deviceId));
        }

        return topicList;
    }

    /**
     * 开始局域网连接
     */
    public void start(@NotNull PermissionChecker checker, @NotNull SessionManager sessionManager) {
        // These two are stored first because the calls that follow can lead to getClientAddrByTag,
        // disconnectClient and the session overrides, and all of these dereference them.
        this.tagResolver = checker;
        this.sessionDelegate = sessionManager;

        // The helper is initialised with the requester taken from the SDK config before any task
        // starts. After that, clients already on the broker are replayed, and only then is the
        // listener registered for later connections.
        ClientInfoRequester clientInfoRequester = XLinkSDK.getConfig().getInterpcetorProvider().getConnectionCallback();
        ClientInfoHelper.getInstance().init(clientInfoRequester);

        /* 遍历已登录客户端 */
        notifyExistingClients();

        /* 监听客户端连接 */
        XLinkLocalMqttBroker.getInstance().addClientListener(brokerListener);
    }

    /**
     * 停止局域网连接
     */
    public void stop() {
        // The listener is removed first so the bulk disconnect below is not handled client by
        // client through removeDevicesByClient. The device, session and mapping stores are cleared
        // wholesale afterwards instead.
        XLinkLocalMqttBroker.getInstance().removeClientListener(brokerListener);

        // 移除所有监听器
        this.listeners.clear();
        XLinkLocalMqttBroker.getInstance().disconnectAllClient(false);
        // 清空后台任务
        ClientInfoHelper.getInstance().cancelAll();
        // 清空所有Local Device
        XLinkInnerLocalDeviceManager.getInstance().clear();
        // Advertising stops after the clients are dropped and the pending info tasks are
        // cancelled. The remaining steps only clear the local maps.
        XLinkAdvertiser.getInstance().stopBroadcast();

        // 清空所有设备的会话数据
        this.deviceSessions.clear();
        // 清空所有连接Map数据
        DeviceMapClientManager.getInstance().clear();
    }

    /*----------------------------------------设备发现指定接口区域-----------------------------------------*/

    // 启动设备发现
    public boolean connectDevice(String macAddress, String pid) {
        // Empty input returns false and starts no scan.
        if (StringUtil.isEmpty(macAddress) || StringUtil.isEmpty(pid)) {
            return false;
        }

        // The tag is built from MAC and pid, and the connection check looks up the client address
        // mapped to that tag.
        final String tag = CoreDeviceHelper.generateDeviceTag(macAddress, pid);
        final boolean isConnected = this.isDeviceConnected(tag);
        // true means a discovery was started. false means the input was empty or the device
        // already has a connected client.
        if (!isConnected) {
            XLog.d(TAG, "try connect device mac=" + macAddress + ",pid=" + pid);
            XLinkAdvertiser.getInstance().discoverDevice(macAddress, pid);
            return true;
        } else {
            XLog.d(TAG, "device already connected and not scan again mac=" + macAddress + ",pid=" + pid);
            return false;
        }
    }

    // 停止设备发现
    public void stopDiscoverDevice(String MAC, String PID){
        // Only the pid is checked here, so an empty MAC is still passed on to the advertiser.
        if (StringUtil.isEmpty(PID)){
            return;
        }

        XLinkAdvertiser.getInstance().cancelDiscoverDevice(MAC, PID);
    }

    // 取消设备发现, 返回设备是否已连接
    public boolean cancelDiscoverDevice(String macAddress, String pid) {
        if (StringUtil.isEmpty(macAddress) || StringUtil.isEmpty(pid)) {
            return false;
        }

        final String tag = CoreDeviceHelper.generateDeviceTag(macAddress, pid);
        // The connection state is read before discovery is cancelled. Cancellation then happens
        // whether or not the device is connected.
        final boolean isConnected = getInstance().isDeviceConnected(tag);
        XLinkAdvertiser.getInstance().cancelDiscoverDevice(macAddress, pid);
        return isConnected;
    }

    /**
     * For a tag in the device store, the result is whatever startTask returns for the mapped
     * client address, so this check also starts an info task. A tag that is not in the store gives
     * false. The tag is used as given, without the resolveName step that getClientAddrByTag
     * applies.
     */
    public boolean isDeviceOnline(String tag){
        if(XLinkInnerLocalDeviceManager.getInstance().containsKey(tag)){
            String clientAddr = DeviceMapClientManager.getInstance().get(tag);
            return ClientInfoHelper.getInstance().startTask(clientAddr);
        }

        return false;
    }
    /*----------------------------------设备连接、控制、信息接口区域------------------------------------------------*/

    /*** 使设备连接的客户端退出登录并从局域网断开 */
    public void disconnectDeviceByTag(byte reason, @NotNull String deviceTag) {
        // 取消订阅
        unsubscribeAllDeviceTopics(deviceTag);

        // 获取客户端连接地址
        final String clientAddress = getClientAddrByTag(deviceTag);
        // Device and pairing topics are dropped first. The client itself is disconnected only if
        // the address is non-null and the checker allows it.
        disconnectClient(reason, deviceTag, clientAddress);
    }

    /**
     * The tag comes from a reverse lookup through the client address. If no tag maps to the
     * client, no device topics are removed, but disconnectClient still runs with a null tag.
     */
    public void disconnectDeviceByClientId(byte reason, @NotNull String fullClientId) {
        final String deviceTag = getDeviceTagByClientId(fullClientId);
        final String clientAddress = XLinkLocalMqttBroker.getInstance().getClientAddrByClientId(fullClientId);

        // 取消订阅
        if (deviceTag != null) {
            unsubscribeAllDeviceTopics(deviceTag);
        }

        disconnectClient(reason, deviceTag, clientAddress);
    }

    /**
     * A null listener is ignored, and the set keeps one copy of a listener added twice.
     */
    public void addListener(ClientNotifyListener listener) {
        if (listener != null) {
            synchronized (this.listeners) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(ClientNotifyListener l) {
        if (l != null) {
            synchronized (this.listeners) {
                listeners.remove(l);
            }
        }
    }

    /**
     * 过滤局域网设备
     */
    @NotNull
    public Collection<XLinkCoreDevice> filterDevices(@NotNull Filterable<XLinkCoreDevice> filter) {
        return XLinkInnerLocalDeviceManager.getInstance().filterValues(filter);
    }

    /**
     * 遍历局域网设备
     */
    public void traverseDevices(@NotNull TraversalAction<String, XLinkCoreDevice> traveralAction) {
        XLinkInnerLocalDeviceManager.getInstance().traverseAllMap(traveralAction);
    }

    @Nullable
    public String getClientIdByTag(String deviceTag) {
        // The address may be null when no client maps to the tag. What the broker returns for that
        // case decides the result.
        final String clientAddress = getClientAddrByTag(deviceTag);
        return XLinkLocalMqttBroker.getInstance().getClientId(clientAddress);
    }

    /**
     * 获取连接指定设备的客户端地址
     *
     * @param deviceTag 设备标识
     * @return 客户端地址，为空返回null
     */
    @Nullable
    public String getClientAddrByTag(String deviceTag) {
        // The tag goes through the checker's resolveName before the lookup, so the mapping must be
        // keyed by the resolved name. Calling this before start throws NullPointerException
        // because tagResolver is still null.
        String realTag = tagResolver.resolveName(deviceTag);
        return DeviceMapClientManager.getInstance().get(realTag);
    }

    /**
     * 获取设备会话
     */
    @Nullable
    public String getDeviceSession(String sessionId) {
        // Keys are session ids and values are device tags, as written by putDeviceSession. An
        // empty id returns null without a lookup.
        if (StringUtil.isEmpty(sessionId)) {
            return null;
        }

        return this.deviceSessions.get(sessionId);
    }

    @Nullable
    public String getDeviceTagByClientId(String fullClientId) {
        if (StringUtil.isEmpty(fullClientId)) {
            return null;
        }

        // Collects every tag whose client address equals this client's address and returns the
        // first one in iteration order. With no match the result is null.
        final String clientAddress = XLinkLocalMqttBroker.getInstance().getClientAddrByClientId(fullClientId);
        Collection<String> tags = DeviceMapClientManager.getInstance().filterKeysByValue(new Filterable<String>() {
            @Override
            public boolean isMatch(String value) {
                return value.equals(clientAddress);
            }
        });

        String deviceTag = null;
        if (tags.size() > 0) {
            deviceTag = tags.iterator().next();
        }

        return deviceTag;
    }

    /* 合并已保存的设备信息 */
    public boolean mergeDevice(XLinkCoreDevice device) {
        if (device == null) {
            return false;
        }

        // Merges only when a different saved instance exists for the same tag. The argument object
        // is updated in place. Passing the stored instance itself, or a device with no saved
        // entry, returns false.
        XLinkCoreDevice savedDevice = XLinkInnerLocalDeviceManager.getInstance().get(device.getDeviceTag());
        if (device != savedDevice && savedDevice != null) {
            device.mergeWithCoreDevice(savedDevice);
            return true;
        }

        return false;
    }

    @Nullable
    public XLinkCoreDevice getDevice(@Nullable String deviceTag) {
        return XLinkInnerLocalDeviceManager.getInstance().get(deviceTag);
    }

    public boolean hasDevice(@Nullable String deviceTag) {
        return XLinkInnerLocalDeviceManager.getInstance().get(deviceTag) != null;
    }

    public boolean isDeviceConnected(@Nullable String deviceTag) {
        // An empty tag returns false before the resolver is touched.
        if (!StringUtil.isEmpty(deviceTag)) {
            final String clientAddress = getClientAddrByTag(deviceTag);
            return XLinkLocalMqttBroker.getInstance().isClientConnected(clientAddress);
        } else {
            return false;
        }
    }

    /**
     * 获取所有配对信息
     *
     * @return json字符串，包含所有局域网设备的配对信息
     */
    @NotNull
    public String getPairingInfo() {
        // Produces {"PAIRING_INFO": {key: {...}, ...}}, with one inner object per
        // PairingSessionManager entry. An empty store gives an empty inner object.
        final JSONObject pairingObj = new JSONObject();
        JSONObject rootObj = new JSONObject();
        getInstance().loadPairings(pairingObj);
        rootObj.put("PAIRING_INFO", pairingObj);
        return rootObj.toString();
    }

    public void setRetryCount(String host, int count) {
        // Counts of zero or less are ignored rather than stored. For example, setRetryCount(host,
        // 0) leaves any earlier count in place, so hasRetryCount is true only after a positive
        // count has been set.
        if (StringUtil.isEmpty(host) || count <= 0) {
            return;
        }

        synchronized (this.retryCounts) {
            this.retryCounts.put(host, count);
        }
    }

    /**
     * Returns the count that was removed, or 0 when the host is empty or has no entry.
     */
    public int removeRetryCount(String host) {
        if (StringUtil.isEmpty(host)) {
            return 0;
        }

        int removedCount;
        synchronized (this.retryCounts) {
            Integer count = this.retryCounts.remove(host);
            if (count == null) {
                removedCount = 0;
            } else {
                removedCount = count.intValue();
            }
        }

        return removedCount;
    }

    public boolean hasRetryCount(String host) {
        return getRetryCount(host) > 0;
    }

    /**
     * A host with no entry, or an empty host, counts as 0 retries.
     */
    public int getRetryCount(String host) {
        int retries = 0;
        if (!StringUtil.isEmpty(host)) {
            Integer count = this.retryCounts.get(host);
            if (count != null) {
                retries = count.intValue();
            }
        }

        return retries;
    }

    /**
     * The session methods below only forward to the delegate set by start.
     */
    @Override
    public boolean setupSession(String deviceTag, String sessionId, byte[] devPublicKey) {
        return sessionDelegate.setupSession(deviceTag, sessionId, devPublicKey);
    }

    @Override
    public boolean removeSession(String deviceTag) {
        return sessionDelegate.removeSession(deviceTag);
    }

    @Nullable
    @Override
    public SessionReadable getOrCreateSession(String deviceTag) {
        return sessionDelegate.getOrCreateSession(deviceTag);
    }

    @Nullable
    @Override
    public SessionReadable getSession(String deviceTag) {
        return sessionDelegate.getSession(deviceTag);
    }

    /*--------------------------------- 配对信息处理接口区域 -----------------------------------------------------*/
    @Override
    public PairingReadable createPairing(String macAddress, short pairingId, @NotNull byte[] pairingSignature) {
        // 本地保存的配对信息
        PairingSessionInfo info = PairingSessionManager.getInstance().get(macAddress);
        // A new entry is created only for an unknown MAC. Otherwise the stored object is updated
        // in place. Either way, the id passes through ByteUtil.intSubLastShort, and the same
        // object is put back and returned.
        if (info == null) {
            info = PairingSessionInfo.ofPairing(ByteUtil.intSubLastShort(pairingId), pairingSignature);
        } else {
            info.setPairingId(ByteUtil.intSubLastShort(pairingId));
            info.setPairingSignature(pairingSignature);
        }

        PairingSessionManager.getInstance().put(macAddress, info);
        return info;
    }

    @Override
    public PairingReadable getPairing(String deviceTag, String macAddress) {
        PairingSessionInfo info = PairingSessionManager.getInstance().get(macAddress);
        // A stored entry without a handshake session is replaced by a fresh one built from
        // deviceTag. If building fails, null is returned and the map is left as it was.
        if (info == null || info.getHandshakeSession() == null) {
            try {
                info = PairingSessionInfo.ofDevice(deviceTag);
                PairingSessionManager.getInstance().put(macAddress, info);
            } catch (Exception e) {
                XLog.e(TAG, e, "generate local pairing session for ", deviceTag);
                info = null;
            }
        }

        return info;
    }

    @Override
    public PairingReadable findPairing(String macAddress) {
        return PairingSessionManager.getInstance().get(macAddress);
    }

    @Override
    public void removePairing(String macAddress) {
        PairingSessionManager.getInstance().removeByKey(macAddress);
    }

    @Override
    public boolean verifyPairing(String deviceTag, String macAddress, String sessionId, byte[] devPublicKey) {
        PairingSessionInfo info = PairingSessionManager.getInstance().get(macAddress);
        // With no stored entry for the MAC, the result is false. Otherwise the result comes from
        // applyHandshake on that entry.
        if (info != null) {
            return info.applyHandshake(deviceTag, sessionId, devPublicKey);
        }

        return false;
    }

    @Override
    public boolean confirmPairing(String macAddress, short pairingId, byte[] pairingSignature) {
        PairingSessionInfo info = PairingSessionManager.getInstance().get(macAddress);
        // Only an existing entry is updated, in place; an unknown MAC address or null signature
        // returns false and stores nothing.
        if (info == null || pairingSignature == null) {
            return false;
        }

        info.setPairingId(ByteUtil.intSubLastShort(pairingId));
        info.setPairingSignature(pairingSignature);
        return true;
    }

    @Override
    public void loadPairings(@NotNull final JSONObject dst) {
        // Each stored entry is written under its map key as an object with "first" and "second"
        // passed as field names. A key already in dst is overwritten by JSONObject.put.
        PairingSessionManager.getInstance().traverseAllMap(new TraversalAction<String, PairingSessionInfo>() {
            @Override
            public boolean doAction(@NotNull String dstAddr, PairingSessionInfo info) {
                JSONObject accessories = new JSONObject();
                info.getPairingInfoJson(accessories, "first", "second");
                dst.put(dstAddr, accessories);
                return false;
            }
        });
    }

    @NotNull
    public JSONObject fillPairingInfo(@NotNull final JSONObject dst, @Nullable final Collection<String> deviceTags) {
        // A null or empty collection falls back to all pairings. Otherwise only entries whose map
        // key is in deviceTags are copied. The same dst is returned either way.
        if (deviceTags == null || deviceTags.size() <= 0) {
            loadPairings(dst);
        } else {
            PairingSessionManager.getInstance().traverseAllMap(new TraversalAction<String, PairingSessionInfo>() {
                @Override
                public boolean doAction(@NotNull String dstAddr, PairingSessionInfo info) {
                    if (deviceTags.contains(dstAddr)) {
                        JSONObject accessories = new JSONObject();
                        info.getPairingInfoJson(accessories, "first", "second");
                        dst.put(dstAddr, accessories);
                    }

                    return false;
                }
            });
        }

        return dst;
    }

    // 获取设备的初始主题ID
    public int getInitTopicId(XLinkCoreDevice device, int deviceTopicInitId) {
        // Returns -1 for a null device or when no client address is mapped to its tag. Otherwise
        // the broker's value for that address and deviceTopicInitId is returned.
        if (device == null) {
            return -1;
        }
        // 客户端地址
        final String clientAddress = getClientAddrByTag(device.getDeviceTag());

        if (!StringUtil.isEmpty(clientAddress)) {
            int initTopicId = XLinkLocalMqttBroker.getInstance().getInitTopicId(clientAddress, deviceTopicInitId);
            XLog.i(TAG, "--------generate init topic id [" + initTopicId + "] for device : " + device.getMacAddress());
            return initTopicId;
        }
        return -1;
    }

    /**
     * 订阅指定客户端的通用主题
     *
     * @param clientAddr 客户端地址
     */
    public void subscribeClientTopics(String clientAddr) {
        if (StringUtil.isEmpty(clientAddr)) {
            return;
        }

        // Topic names are built from the client id, so a client without one gets no subscriptions.
        String clientId = XLinkLocalMqttBroker.getInstance().getClientId(clientAddr);
        if (StringUtil.isEmpty(clientAddr) || StringUtil.isEmpty(clientId)) {
            return;
        }

        XLog.i(TAG, "---------------subscribe-----------------");
        XLog.i(TAG, "client = [" + clientId + "] ");

        // The six client topics are keyed by topic-ID constants. They are handed to the broker as
        // preset topics, and each name is also subscribed locally.
        Map<Integer, String> topicMap = buildClientTopicMap(clientId);

        // 订阅预置主题
        XLinkLocalMqttBroker.getInstance().subscribePreTopics(clientAddr, topicMap);
        for (String topic : topicMap.values()) {
            XLinkLocalMqttBroker.getInstance().doLocalSubscribe(clientAddr, topic);
        }
    }

    public void unsubscribeClientTopics(String clientAddr) {
        if (StringUtil.isEmpty(clientAddr)) {
            return;
        }

        String clientId = XLinkLocalMqttBroker.getInstance().getClientId(clientAddr);
        if (StringUtil.isEmpty(clientAddr) || StringUtil.isEmpty(clientId)) {
            return;
        }

        XLog.i(TAG, "---------------unsubscribe-----------------");
        XLog.i(TAG, "client = [" + clientId + "]");

        // Removal uses the list form, which holds the same six names as buildClientTopicMap, so
        // the topics match those subscribed by subscribeClientTopics.
        Collection<String> topicList = buildClientTopics(clientId);

        // 取消订阅预置主题
        XLinkLocalMqttBroker.getInstance().unsubscribePreTopicsByTopics(clientAddr, topicList);
        for (String topic : topicList) {
            XLinkLocalMqttBroker.getInstance().doLocalUnsubscribe(clientAddr, topic);
        }
    }

    public void subscribePairingTopics(@NotNull String deviceTag, @NotNull String macAddress) {
        // The pairing session id is derived from the MAC. If it is empty, or no client is mapped
        // to the tag, nothing is subscribed.
        String sessionId = CoreDeviceHelper.getHandshakeSessionId(macAddress);
        String clientAddr = getClientAddrByTag(deviceTag);

        if (StringUtil.isEmpty(clientAddr) || StringUtil.isEmpty(sessionId)) {
            return;
        }

        XLog.i(TAG, "--------------subscribe------------------");
        XLog.i(TAG, "pairing session = [" + sessionId + "] and dev_mac = [" + macAddress + "]");

        // Two pairing topics are keyed by the session pairing IDs: one is registered as preset
        // topics and one is used for the local subscriptions.
        Map<Integer, String> topicMap = buildPairingTopicMap(sessionId);

        // 订阅配对主题
        XLinkLocalMqttBroker.getInstance().subscribePreTopics(clientAddr, buildPairingTopicMap(sessionId));
        for (String topic : topicMap.values()) {
            XLinkLocalMqttBroker.getInstance().doLocalSubscribe(clientAddr, topic);
        }
    }

    public void unsubscribePairingTopics(@NotNull String deviceTag, @NotNull String macAddress) {
        String sessionId = CoreDeviceHelper.getHandshakeSessionId(macAddress);
        String clientAddr = getClientAddrByTag(deviceTag);

        if (StringUtil.isEmpty(clientAddr) || StringUtil.isEmpty(sessionId)) {
            return;
        }

        XLog.i(TAG, "--------------unsubscribe------------------");
        XLog.i(TAG, "pairing session = [" + sessionId + "] and dev_mac = [" + macAddress + "]");

        Collection<String> topicList = buildPairingTopics(sessionId);

        // 取消订阅配对主题
        XLinkLocalMqttBroker.getInstance().unsubscribePreTopicsByTopics(clientAddr, buildPairingTopics(sessionId));
        for (String topic : topicList) {
            XLinkLocalMqttBroker.getInstance().doLocalUnsubscribe(clientAddr, topic);
        }
    }

    public void subscribeDeviceTopics(@NotNull String deviceTag, int deviceTopicInitId){
        // The device session id is derived from the tag, and ProtocolManager supplies the topic
        // map. A null or empty map subscribes nothing. The map is registered as dynamic topics
        // starting from the given deviceTopicInitId.
        String sessionId = CoreDeviceHelper.getSessionId(deviceTag);
        String clientAddr = getClientAddrByTag(deviceTag);

        if (StringUtil.isEmpty(sessionId) || StringUtil.isEmpty(clientAddr)) {
            return;
        }

        XLog.i(TAG, "--------------subscribe------------------");
        XLog.i(TAG, "device session = [" + sessionId + "] and dev_tag = [" + deviceTag + "]");

        Map<Integer, String> topicMap = ProtocolManager.getInstance().getTopicMap(deviceTag, sessionId);
        if(topicMap!=null && topicMap.size()>0){
            XLinkLocalMqttBroker.getInstance().subscribeDynamicTopics(clientAddr, deviceTopicInitId, topicMap);
            for (String topic : topicMap.values()) {
                XLinkLocalMqttBroker.getInstance().doLocalSubscribe(clientAddr, topic);
            }
        }
    }

    public void unsubscribeDeviceTopics(@NotNull String deviceTag) {
        String sessionId = CoreDeviceHelper.getSessionId(deviceTag);
        String clientAddr = getClientAddrByTag(deviceTag);

        if (StringUtil.isEmpty(sessionId) || StringUtil.isEmpty(clientAddr)) {
            return;
        }

        XLog.i(TAG, "--------------unsubscribe------------------");
        XLog.i(TAG, "device session = [" + sessionId + "] and dev_tag = [" + deviceTag + "]");

        // Uses ProtocolManager's topic list for the same tag and session id as
        // subscribeDeviceTopics, so the names match what was subscribed.
        Collection<String> topicList = ProtocolManager.getInstance().getTopics(deviceTag, sessionId);
        if(topicList!=null && topicList.size()>0){
            // 取消订阅设备主题
            XLinkLocalMqttBroker.getInstance().unsubscribePreTopicsByTopics(clientAddr, topicList);
            for (String topic : topicList) {
                XLinkLocalMqttBroker.getInstance().doLocalUnsubscribe(clientAddr, topic);
            }
        }
    }

    /**
     * 6个通用消息
     * 1. pairing/handshake
     * 2. session/handshake
     * 3. disconnect
     * 4. pairing/handshake/result
     * 5. session/handshake/result
     * 6. production/test
     */
    private Collection<String> buildClientTopics(String clientId) {
        // The list holds the same six templates as buildClientTopicMap in a different order.
        // Subscribing uses the map and unsubscribing uses this list, so a topic added to one must
        // also be added to the other.
        List<String> topicList = new ArrayList<>();
        topicList.add(ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/pairing/handshake", clientId));
        topicList.add(ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/session/handshake", clientId));
        topicList.add(ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/disconnect", clientId));
        topicList.add(ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/pairing/handshake/result", clientId));
        topicList.add(ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/session/handshake/result", clientId));
        topicList.add(ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/production/test", clientId));

        return topicList;
    }

    /**
     * 获取配对信息的2个通用消息
     * 1. pairing
     * 2. pairing/result
     */
    private Collection<String> buildPairingTopics(String sessionId) {
        // This must stay in step with buildPairingTopicMap, because subscribe and unsubscribe use
        // different forms of the same two topics.
        List<String> topicList = new ArrayList<>();
        topicList.add(ProtocolConstant.buildPairingSessionTopic("$xlink/device/{pairing_session_id}/pairing", sessionId));
        topicList.add(ProtocolConstant.buildPairingSessionTopic("$xlink/device/{pairing_session_id}/pairing/result", sessionId));
        return topicList;
    }

    /**
     * 6个通用消息
     * 1. production/test
     * 2. pairing/handshake
     * 3. session/handshake
     * 4. disconnect
     * 5. pairing/handshake/result
     * 6. session/handshake/result
     */
    private Map<Integer, String> buildClientTopicMap(String clientId) {
        HashMap<Integer, String> map = new HashMap<>();
        map.put(ProtocolConstant.TOPIC_ID_CLIENT_FACTORY_TEST, ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/production/test", clientId));
        map.put(ProtocolConstant.TOPIC_ID_CLIENT_PAIRING_HANDSHAKE, ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/pairing/handshake", clientId));
        map.put(ProtocolConstant.TOPIC_ID_CLIENT_SESSION_HANDSHAKE, ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/session/handshake", clientId));
        map.put(ProtocolConstant.TOPIC_ID_CLIENT_DISCONNECT, ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/disconnect", clientId));
        map.put(ProtocolConstant.TOPIC_ID_CLIENT_PAIRING_HANDSHAKE_RESULT, ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/pairing/handshake/result", clientId));
        map.put(ProtocolConstant.TOPIC_ID_CLIENT_SESSION_HANDSHAKE_RESULT, ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/session/handshake/result", clientId));

        return map;
    }

    /**
     * 获取配对信息的2个通用消息
     * 1. pairing
     * 2. pairing/result
     */
    private Map<Integer, String> buildPairingTopicMap(String sessionId) {
        HashMap<Integer, String> map = new HashMap<>();
        map.put(ProtocolConstant.TOPIC_ID_SESSION_PAIRING_PAIR, ProtocolConstant.buildPairingSessionTopic("$xlink/device/{pairing_session_id}/pairing", sessionId));
        map.put(ProtocolConstant.TOPIC_ID_SESSION_PAIRING_PAIR_RESULT, ProtocolConstant.buildPairingSessionTopic("$xlink/device/{pairing_session_id}/pairing/result", sessionId));

        return map;
    }

    private void notifyExistingClients() {
        // Each current broker client is passed through the connect callback, so clients that
        // joined before start also get an info task. Loopback clients are filtered out inside the
        // handler.
        Collection<ClientSession> clients = XLinkLocalMqttBroker.getInstance().getConnectedClients();
        for (ClientSession client : clients) {
            brokerListener.onClientConnected(client);
        }
    }

    /*----------------------------------------内部使用接口区域-------------------------------------------------*/

    private void unsubscribeAllDeviceTopics(String deviceTag){
        // Device topics are removed before pairing topics. The pairing topics need the MAC, which
        // is the first element of the split tag.
        if (deviceTag == null) {
            return;
        }
        // 分离设备地址和pid
        String[] macAddressAndPid = CoreDeviceHelper.separateMacAndPidFromDeviceTag(deviceTag);

        unsubscribeDeviceTopics(deviceTag);
        unsubscribePairingTopics(deviceTag, macAddressAndPid[0]);
    }

    private void disconnectClient(byte reason, @Nullable String deviceTag, @Nullable String clientAddr) {
        // Nothing happens for a null address. The checker must approve the pair of tag (which may
        // be null) and address before the client's topics are dropped and the broker disconnects
        // it.
        if (clientAddr != null) {
            if (tagResolver.isAllowed(deviceTag, clientAddr)) {
                XLog.d(TAG, "disconnect device=" + deviceTag + "/client=" + clientAddr);
                unsubscribeClientTopics(clientAddr);
                XLinkLocalMqttBroker.getInstance().disconnectClient(reason, clientAddr);
            }
        }
    }

    /**
     * 保存设备会话数据
     *
     * @param sessionId 会话数据的key
     * @param deviceTag 会话数据的值
     */
    protected void putDeviceSession(@NotNull String sessionId, @NotNull String deviceTag) {
        // Keyed by session id; a later value for the same id replaces the earlier one.
        synchronized (this.deviceSessions) {
            this.deviceSessions.put(sessionId, deviceTag);
        }
    }

    /**
     * 删除会话数据
     */
    protected boolean removeDeviceSession(@Nullable String sessionId) {
        // An empty id returns false. Any other id returns true, even when no entry existed.
        if (StringUtil.isEmpty(sessionId)) {
            return false;
        }

        synchronized (this.deviceSessions) {
            this.deviceSessions.remove(sessionId);
        }
        return true;
    }

    protected void addDevice(@NotNull String clientAddr, @NotNull XLinkCoreDevice device) {
        // The tag-to-address mapping and the device are stored before the listeners run, so a
        // listener that calls back into this manager can already find the device.
        final String deviceTag = device.getDeviceTag();
        DeviceMapClientManager.getInstance().put(deviceTag, clientAddr);
        XLinkInnerLocalDeviceManager.getInstance().put(deviceTag, device);

        synchronized (this.listeners) {
            for (ClientNotifyListener listener : listeners) {
                listener.onClientNotifyObtained(clientAddr, device);
            }
        }
    }

    /**
     * 客户端离线时移除其携带的设备
     */
    protected void removeDevicesByClient(@NotNull String clientAddr) {
        // 处理客户端携带设备
        Collection<Map.Entry<String, String>> devEntryList = DeviceMapClientManager.getInstance().removeAllByValue(clientAddr);
        // removeAllByValue hands back the removed tag-to-address entries. For each one, the
        // session is dropped through the delegate, the device is taken out of the store, and every
        // listener receives that removed device.
        if (devEntryList.size() > 0) {
            // 删除设备会话
            for (Map.Entry<String, String> entry : devEntryList) {
                removeSession(entry.getKey());
                XLog.d(TAG, "delete device session:" + entry.getKey());
                // 通知设备下线
                XLinkCoreDevice device = XLinkInnerLocalDeviceManager.getInstance().removeByKey(entry.getKey());
                synchronized (this.listeners) {
                    for (ClientNotifyListener listener : listeners) {
                        listener.onClientNotifyLost(clientAddr, device);
                    }
                }
            }
        }
    }

    /*----------------------------------------客户端不同事件的回调区域定义-------------------------------------------------*/

    /**
     * 客户端相关处理
     */
    private static class BrokerClientListenerHandler implements ClientConnectionListener {
        @Override
        public void onClientConnected(ClientSession localClient) {
            // Null sessions and loopback clients are skipped. Any other client starts an info task
            // keyed by its address string, the same key that cancelTask uses on disconnect.
            if (localClient == null || localClient.getAddress().getIPaddress().isLoopbackAddress()) {
                return;
            }
            String clientAddr = localClient.getAddress().getIpAddressInfo();
            ClientInfoHelper.getInstance().startTask(clientAddr);
        }

        @Override
        public void onClientDisconnected(ClientSession localClient) {
            if (localClient == null) {
                return;
            }
            // The info task is cancelled before the devices are removed, so no pending lookup for
            // this address outlives the client.
            String clientAddr = localClient.getAddress().getIpAddressInfo();
            ClientInfoHelper.getInstance().cancelTask(clientAddr);
            // 给上层发送离线事件
            XLinkCoreDeviceManager.getInstance().removeDevicesByClient(clientAddr);
        }
    }
}
