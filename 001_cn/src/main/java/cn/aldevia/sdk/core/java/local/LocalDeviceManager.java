/*
 * Single shared registry of LAN devices that talk to the local MQTT broker. A broker
 * ClientListener creates or refreshes an XLinkCoreDevice per remote IP as clients connect. On
 * disconnect it drops the device's session mapping and tells each DeviceListener. markConnected
 * and markDisconnected maintain the session-id index that LocalDataHandler reads through
 * getDeviceBySessionId. start must run first: it launches the internal MQTT client task, replays
 * clients already on the broker and then registers for broker events, and stop undoes this. The
 * subscribe methods resolve a device to its broker client by IP and port, then register client,
 * pairing or session topic sets with both the gateway and the broker.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.java.mqtt.LocalMqttBroker;
import cn.aldevia.sdk.core.java.mqtt.MqttClientTask;
import cn.aldevia.sdk.core.java.mqtt.MqttServiceManager;
import cn.aldevia.sdk.core.java.mqtt.SessionManager;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListener;
import cn.aldevia.sdk.task.TaskQueueManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalDeviceManager {

    private static final String TAG = "XLinkCoreLocalDeviceManager";

    public interface DeviceListener {
        /**
         * 设备连接
         */
        void onDeviceConnected(XLinkCoreDevice device);

        /**
         * 设备断开连接
         */
        void onDeviceDisconnected(XLinkCoreDevice device);

        void onClientMessage(int msgId, String topic, byte[] payload);
    }

    /**
     * Keyed by host address; entries are created on connect or put by markConnected, and are
     * removed only by stop.
     */
    private Map<String, XLinkCoreDevice> devicesByIp = new ConcurrentHashMap<>();

    private LocalMqttClientTask clientTask;
    /**
     * Copy-on-write, so listeners can be added while broker or client callbacks are iterating over
     * them.
     */
    private List<DeviceListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Maps a session id to its device; markConnected fills it, and entries are removed by
     * markDisconnected or when the broker reports a disconnect from the device's IP.
     */
    private Map<String, XLinkCoreDevice> devicesBySession = new ConcurrentHashMap<>();

    private LocalMqttBroker.ClientListener connectionListener = new LocalMqttBroker.ClientListener() {
        @Override
        public void onClientConnected(LocalMqttBroker.ConnectedClient client) {
            // Clients that connect from a loopback address, such as one on this same host, never
            // become devices.
            if (client.getAddress().getIPaddress().isLoopbackAddress()) {
                // ignore local client
                return;
            }
            if (devicesByIp == null) {
                return;
            }
            String ip = client.getAddress().getIPaddress().getHostAddress();
            String clientId = client.getClientId();
            XLog.d(TAG, "onClientConnected: " + client + " clientId=" + clientId + " ip=" + ip);
            // Clients without a client id are ignored. Otherwise the device for that IP is reused
            // if present, so a reconnect from the same address keeps the same object and the
            // fields already set on it.
            if (StringUtil.isEmpty(client.getClientId())) {
                return;
            }
            XLinkCoreDevice device;
            if ((device = devicesByIp.get(ip)) == null) {
                device = new XLinkCoreDevice();
                devicesByIp.put(ip, device);
            }
            // Address and port are refreshed on each connect because the subscribe methods later
            // find the broker client by exactly this pair.
            device.setDeviceIp(client.getAddress().getIPaddress().getHostAddress());
            device.setDevicePort(client.getAddress().getPort());
            for (DeviceListener listener : listeners) {
                listener.onDeviceConnected(device);
            }
        }

        @Override
        public void onClientDisconnected(LocalMqttBroker.ConnectedClient client) {
            if (devicesByIp == null) {
                return;
            }
            if (StringUtil.isEmpty(client.getClientId())) {
                return;
            }
            String ip = client.getAddress().getIPaddress().getHostAddress();
            String clientId = client.getClientId();
            XLog.d(TAG, "onClientDisconnected: " + client + " clientId=" + clientId + " ip=" + ip);
            XLinkCoreDevice device = devicesByIp.get(ip);
            if (device != null) {
                // The session is looked up by the device MAC in hex, and only its session-id entry
                // is removed; the device stays in devicesByIp for a later reconnect.
                XLinkCoreDevice.LocalSession localSession = SessionManager.getInstance()
                        .getLocalSession(ByteUtil.bytesToHex(device.getMac()));
                if (localSession != null && !StringUtil.isEmpty(localSession.getSessionId())) {
                    devicesBySession.remove(localSession.getSessionId());
                }

                for (DeviceListener listener : listeners) {
                    listener.onDeviceDisconnected(device);
                }
            }
        }
    };

    public static LocalDeviceManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private LocalDeviceManager() {
    }

    /**
     * JVM class initialization creates the instance on the first getInstance call and yields a
     * single instance even when first calls run concurrently.
     */
    private static class InstanceHolder {
        private static final LocalDeviceManager INSTANCE = new LocalDeviceManager();
    }

    private void startClientTask() {
        // Only one client task exists at a time; the task listener resets the field to null on
        // error or completion, so the next start builds a new task.
        if (clientTask == null) {
            clientTask = ((LocalMqttClientTask.Builder) LocalMqttClientTask.newBuilder()
                    .setHostUrl("local_host")
                    .setClientId("local_client")
                    .authCode("local_password")
                    .username("local_username")
                    .setListener(new MqttClientTask.MqttClientCallback() {
                        @Override
                        public void onConnectSuccess() {
                            XLog.d(TAG, "LocalMQTTClientTask onConnected");
                        }

                        @Override
                        public void onConnectFailure(int errorCode) {
                            XLog.d(TAG, "LocalMQTTClientTask onDisconnected");
                        }

                        @Override
                        public void onMessage(int msgId, String tpc, byte[] payload) {
                            for (DeviceListener listener : listeners) {
                                listener.onClientMessage(msgId, tpc, payload);
                            }
                        }
                    })
                    .setListener(new TaskListener<LocalMqttClientTask>() {
                        @Override
                        public void onStart(Task<LocalMqttClientTask> task) {
                        }

                        @Override
                        public void onRetry(Task<LocalMqttClientTask> task, LocalMqttClientTask result) {
                        }

                        @Override
                        public void onError(Task<LocalMqttClientTask> task, Throwable e) {
                            clientTask = null;
                        }

                        @Override
                        public void onComplete(Task<LocalMqttClientTask> task, LocalMqttClientTask result) {
                            clientTask = null;
                        }
                    }))
                    .buildTask();
            // The field is assigned before submission, so the lifecycle callbacks have a task to
            // clear.
            TaskQueueManager.getInstance().submitTask("QUEUE_INNER_TASK_QUEUE", clientTask);
        }
    }

    private void subscribeConnectedClients() {
        for (LocalMqttBroker.ConnectedClient client : LocalMqttBroker.getInstance().getClients()) {
            // Runs the connect handler for each client already on the broker, so devices that
            // connected before start are also registered and announced.
            connectionListener.onClientConnected(client);
        }
    }

    /**
     * Returns -1 when the device is null or no broker client matches its IP and port; otherwise it
     * returns the gateway's value for that client's address and msg_id.
     */
    public int getInitTopicId2(XLinkCoreDevice device, int msg_id) {
        if (device == null) {
            return -1;
        }
        String ip = device.getDeviceIp();
        int port = device.getDevicePort();

        LocalMqttBroker.ConnectedClient client = LocalMqttBroker.getInstance().findClient(ip, port);
        int random = -1;
        if (client != null && client.getAddress() != null) {
            XLog.i(TAG, "-----------do get init topic id for device : " + ByteUtil.bytesToHex(device.getMac()));

            random = MqttServiceManager.getInstance().getGateway().getInitTopicId(client.getAddress(), msg_id);
        }
        return random;
    }

    public void subscribeDeviceTopics(XLinkCoreDevice device) {
        if (device == null) {
            return;
        }
        String ip = device.getDeviceIp();
        int port = device.getDevicePort();

        LocalMqttBroker.ConnectedClient client = LocalMqttBroker.getInstance().findClient(ip, port);
        if (client != null && client.getAddress() != null) {
            XLog.i(TAG, "---------------subscribe-----------------");
            XLog.i(TAG, "client = [" + client.getClientId() + "] and dev_mac = [" + ByteUtil.bytesToHex(device.getMac()) + "]");
            // 新增topic
            Map<Integer, String> topicMap = buildClientTopics(client.getClientId());
            MqttServiceManager.getInstance().getGateway().subscribePreTopics(client.getAddress(), topicMap);
            for (String t : topicMap.values()) {
                LocalMqttBroker.getInstance().subscribe(client.getAddress(), t);
            }
        }
    }

    public void subscribePairingTopics(XLinkCoreDevice device) {
        if (device == null || device.getPairingHandshakeSession() == null) {
            return;
        }
        // Pairing topics are keyed by the pairing handshake session id written as a decimal
        // string; a device without a pairing session is skipped.
        String pairingSessionId = String.valueOf(device.getPairingHandshakeSession().getPairingHandshakeSessionId());
        String ip = device.getDeviceIp();
        int port = device.getDevicePort();

        LocalMqttBroker.ConnectedClient client = LocalMqttBroker.getInstance().findClient(ip, port);
        if (client != null && client.getAddress() != null) {
            XLog.i(TAG, "--------------subscribe------------------");
            XLog.i(TAG, "pairing session = [" + pairingSessionId + "] and dev_mac = [" + ByteUtil.bytesToHex(device.getMac()) + "]");
            Map<Integer, String> topicMap = buildPairingTopics(pairingSessionId);
            // 新增topic
            MqttServiceManager.getInstance().getGateway().subscribePreTopics(client.getAddress(), buildPairingTopics(pairingSessionId));
            for (String t : topicMap.values()) {
                LocalMqttBroker.getInstance().subscribe(client.getAddress(), t);
            }
        }
    }

    public void subscribeSessionTopics(XLinkCoreDevice device, int topic_id) {
        if (device == null || device.getLocalSession() == null) {
            return;
        }
        // The id comes from SessionManager by MAC hex, not from device.getLocalSession(); an empty
        // string is used when no session is found there.
        XLinkCoreDevice.LocalSession session = SessionManager.getInstance().getLocalSession(ByteUtil.bytesToHex(device.getMac()));

        String sessionId = "";
        if (session != null) {
            sessionId = session.getSessionId();
        }

        String ip = device.getDeviceIp();
        int port = device.getDevicePort();

        LocalMqttBroker.ConnectedClient client = LocalMqttBroker.getInstance().findClient(ip, port);
        if (client != null && client.getAddress() != null) {
            XLog.i(TAG, "--------------subscribe------------------");
            XLog.i(TAG, "device session = [" + sessionId + "] and dev_mac = [" + ByteUtil.bytesToHex(device.getMac()) + "]");
            Map<Integer, String> topicMap = buildSessionTopics(sessionId);
            // 新增topic
            MqttServiceManager.getInstance().getGateway().subscribeDynamicTopics(client.getAddress(), topic_id, buildSessionTopics(sessionId));
            for (String t : topicMap.values()) {
                LocalMqttBroker.getInstance().subscribe(client.getAddress(), t);
            }
        }
    }

    private Map<Integer, String> buildClientTopics(String clientId) {
        Map<Integer, String> out = new HashMap<>();
        // Each template holds a {client_id} placeholder, and buildClientTopic receives it together
        // with the broker client id; the map keys are the protocol topic ids.
        out.put(ProtocolConstant.TOPIC_ID_CLIENT_PAIRING_HANDSHAKE, ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/pairing/handshake", clientId));
        out.put(ProtocolConstant.TOPIC_ID_CLIENT_SESSION_HANDSHAKE, ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/session/handshake", clientId));
        out.put(ProtocolConstant.TOPIC_ID_CLIENT_DISCONNECT, ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/disconnect", clientId));
        out.put(ProtocolConstant.TOPIC_ID_CLIENT_PAIRING_HANDSHAKE_RESULT, ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/pairing/handshake/result", clientId));
        out.put(ProtocolConstant.TOPIC_ID_CLIENT_SESSION_HANDSHAKE_RESULT, ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/session/handshake/result", clientId));
        return out;
    }

    private Map<Integer, String> buildPairingTopics(String pairingId) {
        Map<Integer, String> buildPairingTopics = new HashMap<>();
        buildPairingTopics.put(ProtocolConstant.TOPIC_ID_SESSION_PAIRING_PAIR_RESULT, ProtocolConstant.buildPairingSessionTopic("$xlink/device/{pairing_session_id}/pairing/result", pairingId));
        buildPairingTopics.put(ProtocolConstant.TOPIC_ID_SESSION_PAIRING_PAIR, ProtocolConstant.buildPairingSessionTopic("$xlink/device/{pairing_session_id}/pairing", pairingId));
        return buildPairingTopics;
    }

    private Map<Integer, String> buildSessionTopics(String sessionId) {
        Map<Integer, String> buildSessionTopics = new HashMap<>();
        // Nine session topics, each templated on {session_id}: datapoint get, set and sync, reset,
        // session result, ticket get, and the result topics for set, get and ticket get.
        buildSessionTopics.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_DP_GET_INCREMENT, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/get", sessionId));
        buildSessionTopics.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_DP_SET_INCREMENT, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/set", sessionId));
        buildSessionTopics.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_DP_SYNC_INCREMENT, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/sync", sessionId));
        buildSessionTopics.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_RESET_INCREMENT, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/reset", sessionId));
        buildSessionTopics.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_RESULT_INCREMENT, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/session/result", sessionId));
        buildSessionTopics.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_TICKET_GET_INCREMENT, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/ticket/get", sessionId));
        buildSessionTopics.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_DP_SET_RESULT_INCREMENT, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/set/result", sessionId));
        buildSessionTopics.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_DP_GET_RESULT_INCREMENT, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/get/result", sessionId));
        buildSessionTopics.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_TICKET_GET_RESULT_INCREMENT, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/ticket/get/result", sessionId));
        return buildSessionTopics;
    }

    public List<String> buildDeviceTopics(List<XLinkCoreDevice> devices) {
        List<String> list = new ArrayList<>();
        for (XLinkCoreDevice device : devices) {
            int deviceId = device.getDeviceId();
            // Three topics per device in this order, so n devices give 3n entries; e.g. two
            // devices produce six strings, the first three for the first device.
            list.add(ProtocolConstant.buildDeviceTopic("$6/{device_id}", deviceId));
            list.add(ProtocolConstant.buildDeviceTopic("$8/{device_id}", deviceId));
            list.add(ProtocolConstant.buildDeviceTopic("$a/{device_id}", deviceId));
        }
        return list;
    }

    public LocalMqttClientTask getClientTask() {
        return clientTask;
    }

    public void start() {
        startClientTask();
        // The client task is started first, and the replay runs before addListener.
        subscribeConnectedClients();
        LocalMqttBroker.getInstance().addListener(connectionListener);
    }

    public void stop() {
        if (clientTask != null) {
            clientTask.cancel();
            clientTask = null;
        }
        // stop clears devicesByIp and every listener, so callers must add their listeners again
        // after a new start.
        LocalMqttBroker.getInstance().removeListener(connectionListener);
        devicesByIp.clear();
        listeners.clear();
    }

    public void addListener(DeviceListener listener) {
        if (!listeners.contains(listener)) {
            // Duplicates are rejected by equals; addListenerUnchecked skips that check, so a
            // listener added twice gets every event twice.
            listeners.add(listener);
        }
    }

    public void addListenerUnchecked(DeviceListener listener) {
        listeners.add(listener);
    }

    /**
     * 广播一次Advertise
     */
    public void broadcastAdvertise() {
        MqttServiceManager.getInstance().getGateway().broadcastAdvertiseOnce();
    }

    /**
     * Synchronized with markDisconnected; an empty session id stores nothing and returns false.
     * The device also replaces any entry for its IP, so later connect events from that IP update
     * this object.
     */
    public synchronized boolean markConnected(String sessionId, XLinkCoreDevice device) {
        if (StringUtil.isEmpty(sessionId)) {
            return false;
        }
        XLog.d(TAG, "mark core device connected (open session): " + sessionId + " -> " + device.getClientInfo());
        devicesByIp.put(device.getDeviceIp(), device);
        devicesBySession.put(sessionId, device);
        return true;
    }

    public synchronized boolean markDisconnected(String sessionId) {
        if (StringUtil.isEmpty(sessionId)) {
            return false;
        }
        XLog.d(TAG, "mark core device disconnect (close session): " + sessionId);
        // Only the session index changes; the IP entry stays.
        devicesBySession.remove(sessionId);
        return true;
    }

    public XLinkCoreDevice getDeviceBySessionId(String sessionId) {
        // Returns null for unknown or disconnected sessions, and LocalDataHandler then drops the
        // sync data.
        return devicesBySession.get(sessionId);
    }

    @Deprecated
    public XLinkCoreDevice getDeviceByClientId(String clientId) {
        return null;
    }
}
