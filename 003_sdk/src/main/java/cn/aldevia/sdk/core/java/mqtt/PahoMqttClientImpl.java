/*
 * Implements the MQTT client contract on Paho's asynchronous client, turning its token listeners
 * into the SDK callbacks. init creates the Paho client with in-memory persistence and a ping
 * sender whose hooks do nothing, and routes connection loss and incoming messages to the stored
 * ClientCallback. connect builds Paho options from ConnectOption plus an optional SSL or
 * HTTP-tunnel socket factory, and reports through the saved ConnectCallback. A per-instance
 * topic-to-QoS cache lets subscribe and unsubscribe skip topics already in the wanted state;
 * connect, disconnect and deinit clear it. Request failures that show the link is down are also
 * pushed to the connect callback.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreConfig;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.SSLFactoryProviderable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.SocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 说明:paho mqtt client impl
 */

public class PahoMqttClientImpl implements MqttClientInterface {
    private static final String TAG = "PahoMqttClientImpl";
    /**
     * Passed to every tunnel socket alongside the broker port the client asked for.
     */
    public static final int HTTP_TUNNEL_PORT = 80;

    private MqttAsyncClient asyncClient;
    private IMqttToken connectToken;

    private ConnectCallback connectCallback;
    private ClientCallback clientCallback;
    private SSLFactoryProviderable sslFactoryProvider;
    /**
     * Maps SDK QoS values to Paho's integer levels 0, 1 and 2, filled once in the static block.
     */
    private static final Map<MQTTQoS, Integer> qosLevels = new HashMap<>();
    /**
     * Holds the QoS of each topic's last successful subscribe. An entry is added only in the
     * subscribe success callback, and removed on unsubscribe success or any cache clear.
     */
    private Map<String, MQTTQoS> topicQosCache = new ConcurrentHashMap<>();

    private boolean httpTunnelEnabled = false;
    /**
     * One error object reused for every not-connected failure of this instance.
     * notifyActionFailure checks its code to also fail the connect callback.
     */
    private final XLinkCoreException notConnectedError = new XLinkCoreException("client has not connected to broker", XLinkErrorCodes.MQTT_FAIL_CLIENT_DISCONNECTED);

    static {
        qosLevels.put(MQTTQoS.AT_MOST_ONCE, 0);
        qosLevels.put(MQTTQoS.AT_LEAST_ONCE, 1);
        qosLevels.put(MQTTQoS.EXACTLY_ONCE, 2);
    }

    public PahoMqttClientImpl(boolean enableHttpTunnel, @Nullable SSLFactoryProviderable sslFactoryProvider) {
        this.httpTunnelEnabled = enableHttpTunnel;
        this.sslFactoryProvider = sslFactoryProvider;
    }

    @Override
    public void init(String mqttUrl, String clientId, ClientCallback clientCallback) throws Exception {
        try {
            this.clientCallback = clientCallback;
            asyncClient = new MqttAsyncClient(mqttUrl, clientId, new MemoryPersistence(), new PahoMqttPingSender() {
                @Override
                public void onPingStart() {}
                @Override
                public void onPingSuccess() {}
                @Override
                public void onPingFailure(Throwable cause) {}
            });
            XLog.d(TAG, null, "new cloud client address=", mqttUrl, "with clientId = ", clientId);
        } catch (MqttException e) {
            this.clientCallback = null;
            e.printStackTrace();
            throw e;
        }
        asyncClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                // Checked on each event because deinit sets the callback to null.
                if (PahoMqttClientImpl.this.clientCallback != null) {
                    PahoMqttClientImpl.this.clientCallback.onConnectionLost(cause);
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                if (PahoMqttClientImpl.this.clientCallback != null) {
                    PahoMqttClientImpl.this.clientCallback.onRecvPublish(message.getId(), topic, message.getPayload());
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {}
        });
    }

    @Override
    public synchronized void deinit() {
        clearTopicCache();

        if (asyncClient != null) {
            try {
                clientCallback = null;
                XLog.d(TAG, "remove cloud client callback");
                if (connectToken != null) {
                    connectToken.setActionCallback(null);
                }
                XLog.d(TAG, "deinit cloud client address:" + asyncClient);
                asyncClient.close();
            } catch (Exception e) {
                XLog.d(TAG, "client close error,just ignore this error");
                e.printStackTrace();
            }
            asyncClient = null;
        } else {
            XLog.e(TAG, "cloud client deinit but client already null");
        }
    }

    @Override
    public void connect(ConnectOption option, ConnectCallback callback) {
        // The cache should only reflect subscriptions made on the current connection, so it is
        // emptied before each new one.
        clearTopicCache();
        MqttConnectOptions options = new MqttConnectOptions();
        options.setConnectionTimeout(option.connectTimeout);
        // Automatic reconnect is off, so a lost link surfaces only through connectionLost and the
        // caller decides when to reconnect.
        options.setAutomaticReconnect(false);
        options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        options.setKeepAliveInterval(option.keepAlive);
        options.setUserName(option.userName);
        options.setPassword(option.password.toCharArray());
        options.setCleanSession(option.clearSession);
        if (sslFactoryProvider != null) {
            SocketFactory socketFactory = sslFactoryProvider.getSSLFactory();
            if (socketFactory != null) {
                XLog.d(TAG, "use custom ssl socket factory");
                options.setSocketFactory(socketFactory);
            } else {
                XLog.d(TAG, "socket factory provider get [null] factory");
            }
        }
        // Set after the SSL factory, so when both are configured the tunnel factory replaces it.
        if (httpTunnelEnabled) {
            options.setSocketFactory(new HttpTunnelSocketFactory());
        }
        if (XLinkCoreConfig.getInstance().isAutoConnect()) {
            XLog.d(TAG, "connect start:" + hashCode());
        }
        try {
            connectCallback = callback;
            // The callback is saved before connecting because the Paho listener reports through
            // notifyConnectResult, which reads the field. The token is kept so deinit can detach
            // its listener.
            connectToken = asyncClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    if (XLinkCoreConfig.getInstance().isAutoConnect()) {
                        XLog.d(TAG, "connect success:" + PahoMqttClientImpl.this.hashCode());
                    }
                    notifyConnectResult(true, null);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    if (XLinkCoreConfig.getInstance().isAutoConnect()) {
                        XLog.d(TAG, "connect onFailure:" + PahoMqttClientImpl.this.hashCode());
                    }
                    notifyConnectResult(false, exception);
                }
            });
        } catch (MqttException e) {
            // A synchronous failure goes straight to the Throwable overload, so here an
            // MqttSecurityException is not turned into its reason code as notifyConnectResult
            // does.
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    @Override
    public boolean isConnected() {
        return asyncClient.isConnected();
    }

    @Override
    public void disconnect() {
        clearTopicCache();
        if (asyncClient != null) {
            try {
                if (asyncClient.isConnected()) {
                    asyncClient.disconnectForcibly(0, 100);
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void publish(String topic, byte[] payload, MQTTQoS qos, boolean retain, final PublishCallback callback) {
        // When not connected, the failure also reaches the connect callback through
        // notifyActionFailure.
        if (isConnected()) {
            try {
                asyncClient.publish(topic, payload, qosLevels.get(qos), retain, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        if (callback != null) {
                            // Asynchronous failures are wrapped with the cloud publish error code.
                            // A synchronous MqttException below is passed on unwrapped.
                            callback.onFailure(new XLinkCoreException("publish fail", XLinkErrorCodes.MQTT_FAIL_CLOUD_PUBLISH, exception));
                        }
                    }
                });
            } catch(MqttException e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        } else {
            notifyActionFailure(notConnectedError, callback);
        }
    }

    @Override
    public void subscribeTopic(String[] topic, final MQTTQoS qos, final SubscribeCallback callback) {
        if (!isConnected()) {
            notifyActionFailure(notConnectedError, callback);
            return;
        }
        // The set removes duplicate topics, and topics cached at the same QoS are dropped.
        // Subscribing [a, b] at AT_LEAST_ONCE with a cached at AT_LEAST_ONCE sends only b. If a
        // were cached at AT_MOST_ONCE, it would be sent again at the new level.
        final Set<String> topicSet = new HashSet<>(Arrays.asList(topic));
        for (String subTopic : Arrays.asList(topic)) {
            if (topicQosCache.get(subTopic) == qos) {
                if (XLinkCoreConfig.getInstance().isAutoConnect()) {
                    XLog.d(TAG, "subscribeTopic hit cache:" + subTopic);
                }
                topicSet.remove(subTopic);
            }
        }
        // Every topic was already cached, so success is reported without any broker traffic.
        if (topicSet.size() == 0) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        topic = topicSet.toArray(new String[topicSet.size()]);
        if (XLinkCoreConfig.getInstance().isAutoConnect()) {
            XLog.d(TAG, "subscribeTopic: " + StringUtil.beautifulArray(topic));
        }

        // Paho takes one level per topic, and every topic gets the same value.
        int[] qosLevel = new int[topic.length];
        for (int i=0; i<topic.length; i++) {
            qosLevel[i] = qosLevels.get(qos);
        }

        try {
            asyncClient.subscribe(topic, qosLevel, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // Caches only the reduced set, which holds exactly the topics that were sent.
                    for (String subTopic : topicSet) {
                        topicQosCache.put(subTopic, qos);
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    notifyActionFailure(exception, callback);
                }
            });
        } catch (MqttException e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    @Override
    public void unsubscribeTopic(String[] topic, final UnsubscribeCallback callback) {
        if (!isConnected()) {
            notifyActionFailure(notConnectedError, callback);
            return;
        }
        // Only topics the cache shows as subscribed are sent. Unsubscribing [a, b] with only b
        // cached sends b alone; with neither cached, success is reported at once.
        final Set<String> topicSet = new HashSet<>(Arrays.asList(topic));
        for (String subTopic : Arrays.asList(topic)) {
            if (topicQosCache.get(subTopic) == null) {
                if (XLinkCoreConfig.getInstance().isAutoConnect()) {
                    XLog.d(TAG, "subscribeTopic miss cache:" + subTopic);
                }
                topicSet.remove(subTopic);
            }
        }
        if (topicSet.size() == 0) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        topic = topicSet.toArray(new String[topicSet.size()]);
        if (XLinkCoreConfig.getInstance().isAutoConnect()) {
            XLog.d(TAG, "unsubscribeTopic: " + StringUtil.beautifulArray(topic));
        }
        try {
            asyncClient.unsubscribe(topic, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    for (String subTopic : topicSet) {
                        topicQosCache.remove(subTopic);
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    notifyActionFailure(exception, callback);
                }
            });
        } catch (MqttException e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    /**
     * Synchronized so that clears from connect, disconnect and deinit do not interleave. Each
     * cached topic is logged before removal.
     */
    private synchronized void clearTopicCache() {
        XLog.d(TAG, "------------ clear cloud topic cache -------------");
        for (String topic : topicQosCache.keySet()) {
            XLog.d(TAG, topic);
        }
        topicQosCache.clear();
        XLog.d(TAG, "------------ clear cloud topic cache -------------");
    }

    /**
     * Does nothing when no connect callback was set. A security exception goes through the integer
     * overload with Paho's reason code; any other error, including null, goes to the Throwable
     * overload.
     */
    private void notifyConnectResult(boolean success, @Nullable Throwable error) {
        if (connectCallback != null) {
            if (success) {
                connectCallback.onSuccess();
            } else {
                if (MqttSecurityException.class.isInstance(error)) {
                    connectCallback.onFailure(((MqttSecurityException)error).getReasonCode());
                } else {
                    connectCallback.onFailure(error);
                }
            }
        }
    }

    /**
     * Ends with the listener's failure whenever a listener is given. Before that, the shared
     * not-connected error, or a Paho exception with either listed reason code, also fails the
     * connect callback, so any failed request tells the connection owner the link is down.
     */
    private void notifyActionFailure(@NotNull Throwable error, AbstractMqttActionListener listener) {
        if (XLinkCoreException.class.isInstance(error)) {
            if (((XLinkCoreException) error).getErrorCode() == XLinkErrorCodes.MQTT_FAIL_CLIENT_DISCONNECTED) {
                // 未连接时，同时通过连接回调通知
                notifyConnectResult(false, error);
            }
        } else if (MqttException.class.isInstance(error)) {
            int errorCode = ((MqttException) error).getReasonCode();
            if (errorCode == 32109 ||
                    errorCode == 32101) { // 连接已丢失或已断开时，同时通过连接回调通知
                notifyConnectResult(false, error);
            }
        }
        if (listener != null) {
            listener.onFailure(error);
        }
    }

    /**
     * Each overload swaps the requested port for HTTP_TUNNEL_PORT and passes the requested port as
     * the last argument to the tunnel socket.
     */
    private static class HttpTunnelSocketFactory extends SocketFactory {
        @Override
        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            return new HttpTunnelSocket(host, HTTP_TUNNEL_PORT, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
            return new HttpTunnelSocket(host, HTTP_TUNNEL_PORT, localHost, localPort, port);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return new HttpTunnelSocket(host, HTTP_TUNNEL_PORT, port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return new HttpTunnelSocket(address, HTTP_TUNNEL_PORT, localAddress, localPort, port);
        }
    }
}
