/*
 * Adapts Paho's asynchronous client to the SDK's MqttClient interface. init builds the Paho client
 * and a callback that forwards lost connections and incoming messages to the listener, and must
 * run before the other calls. publish, subscribe and unsubscribe report every result, including
 * thrown MqttExceptions, through the caller's callback. A per-connection cache of subscribed
 * topics and their QoS lets subscribe and unsubscribe skip topics whose state already matches.
 * Calls made while not connected fail through the callback without reaching the broker.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.java.SSLFactoryProviderable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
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

public class PahoMqttClientImpl implements MqttClient{
    /**
     * When true, connect installs a socket factory that reaches the broker through port 80.
     */
    private boolean forcePort80 = false;
    /**
     * This may be null. A null provider, or one that returns a null factory, leaves Paho's default
     * socket handling in place.
     */
    private SSLFactoryProviderable sslFactoryProvider;

    /**
     * XLink {@link QosLevel} to Paho MQTT Qos
     */
    private static final Map<QosLevel, Integer> qosLevels = new HashMap<>();
    static {
        // These are the MQTT QoS numbers Paho expects, and publish and subscribe both translate
        // QosLevel through this map.
        qosLevels.put(QosLevel.AT_MOST_ONCE, 0);
        qosLevels.put(QosLevel.AT_LEAST_ONCE, 1);
        qosLevels.put(QosLevel.EXACTLY_ONCE, 2);
    }

    /**
     * Holds the topics the broker has acknowledged on the current connection, with the QoS each
     * was subscribed at. Entries change only in the subscribe and unsubscribe success listeners,
     * and the whole map is cleared on connect, disconnect and release.
     */
    private Map<String, QosLevel> topicQos = new ConcurrentHashMap<>();

    /**
     * Created by init and set to null by release, and isConnected treats null as disconnected.
     */
    MqttAsyncClient client;
    /**
     * Set to null by disconnect and when init fails, so the Paho callback checks it before
     * forwarding.
     */
    MqttClient.MqttEventListener messageListener;

    /**
     * Kept so that disconnect can detach the listener of a connect still in progress, which stops
     * a late connect result from reaching the caller.
     */
    private IMqttToken connectToken;

    public PahoMqttClientImpl() {
    }

    public PahoMqttClientImpl(boolean forcePort80, SSLFactoryProviderable sslFactoryProvider) {
        this.forcePort80 = forcePort80;
        this.sslFactoryProvider = sslFactoryProvider;
    }

    @Override
    public void init(String address, String clientId, MqttEventListener listener) throws MqttException {
        try {
            messageListener = listener;
            // Messages are held only in memory, and the custom ping sender drives keep-alive with
            // a timer whose hooks here do nothing.
            client = new MqttAsyncClient(address, clientId, new MemoryPersistence(), new KeepAlivePingSender() {
                @Override
                public void onPingStart() {

                }

                @Override
                public void onPingAck() {

                }

                @Override
                public void onPingFailure(Throwable e) {

                }
            });
            XLog.e("PahoMqttClientImpl", "new cloud client address:" + client);
        } catch (MqttException e) {
            // If construction fails, the listener is dropped and the exception is rethrown. The
            // client field is not assigned, so it keeps its previous value.
            messageListener = null;
            e.printStackTrace();
            throw e;
        }

        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable throwable) {
                if (messageListener != null) {
                    messageListener.onConnectionLost(throwable);
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) {
                if (messageListener != null) {
                    // Topics that contain "$e" get an extra log line naming the client, but
                    // delivery to the listener is the same for every topic.
                    if (topic.contains("$e")) {
                        XLog.e("PahoMqttClientImpl", "cloud client:" + client);
                    }
                    messageListener.onMessageArrived(mqttMessage.getId(), topic, mqttMessage.getPayload());
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

            }
        });

    }

    @Override
    public void release() {
        topicQos.clear();

        if (client != null) {
            try {
                XLog.e("PahoMqttClientImpl", "deinit cloud client address:" + client);
                // A close error is logged and ignored, and client is set to null either way, so
                // later isConnected calls return false.
                client.close();
            } catch (MqttException e) {
                XLog.i("PahoMqttClientImpl", "just ignore this error");
                e.printStackTrace();
            }

            client = null;
        }
    }

    @Override
    public void connect(ConnectOptions options, final ConnectCallback callback) {
        // Each new connection starts with an empty topic cache, so every topic is sent to the
        // broker again on its first subscribe.
        topicQos.clear();

        MqttConnectOptions mOptions = new MqttConnectOptions();
        mOptions.setConnectionTimeout(options.timeoutSeconds);
        // Paho will not reconnect on its own, so after a drop the caller must call connect again
        // once onConnectionLost reports the loss.
        mOptions.setAutomaticReconnect(false);
        mOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        mOptions.setKeepAliveInterval(options.keepAliveSeconds);
        mOptions.setUserName(options.username);
        mOptions.setPassword(options.password.toCharArray());
        mOptions.setCleanSession(options.cleanSession);

        if (sslFactoryProvider != null) {
            SocketFactory factory = sslFactoryProvider.getSSLFactory();
            if (factory != null) {
                XLog.d("PahoMqttClientImpl", "use custom ssl socket factory");
                mOptions.setSocketFactory(factory);
            } else {
                XLog.d("PahoMqttClientImpl", "socket factory provider get [null] factory");
            }
        }

        // This runs after the SSL provider step, so when both apply the port-80 factory replaces
        // the SSL factory set just above.
        if (this.forcePort80) {
            applyPort80SocketFactory(mOptions);
        }

        try {
            connectToken = client.connect(mOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    if (callback != null) {
                        // A security exception carries the broker's connect refusal reason code,
                        // which goes to onConnectResult instead of onFailure.
                        if (throwable instanceof MqttSecurityException) {
                            MqttSecurityException mse = (MqttSecurityException) throwable;
                            callback.onConnectResult(mse.getReasonCode());
                        } else {
                            callback.onFailure(throwable);
                        }
                    }
                }
            });
        } catch (MqttException e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    // Tunnels the MQTT connection through port 80, passing the requested port on
    private void applyPort80SocketFactory(MqttConnectOptions mOptions){
        // Each overload keeps the caller's host, dials port 80 and passes the requested port as
        // the last argument to HttpTunnelSocket. For example, an address on port 1883 gives a
        // socket to the host on port 80 that carries 1883.
        mOptions.setSocketFactory(new SocketFactory() {
            @Override
            public Socket createSocket(String host, int port) throws IOException {
                return new HttpTunnelSocket(host, 80, port);
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException {
                return new HttpTunnelSocket(host, 80, clientHost, clientPort, port);
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException {
                return new HttpTunnelSocket(host, 80, port);
            }

            @Override
            public Socket createSocket(InetAddress host, int port, InetAddress clientHost, int clientPort) throws IOException {
                return new HttpTunnelSocket(host, 80, clientHost, clientPort, port);
            }
        });
    }

    @Override
    public boolean isConnected() {
        return client != null ? client.isConnected() : false;
    }

    @Override
    public void disconnect() {
        topicQos.clear();

        if (client != null) {
            try {
                // Removing the connect listener first means a connect that completes or fails
                // during disconnect reports nothing to the caller.
                if (connectToken != null) {
                    connectToken.setActionCallback(null);
                }

                // Only a connected client loses its listener and callback and is forced down, with
                // no quiesce time and up to 100 ms for the disconnect. A client that is not
                // connected is left as it is.
                if (client.isConnected()) {
                    XLog.i("PahoMqttClientImpl", "release client callback");
                    messageListener = null;
                    client.setCallback(null);
                    client.disconnectForcibly(0, 100);
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void publish(String topic, byte[] payload, QosLevel qosLevel, boolean retain, final PublishCallback callback) {
        // When not connected, the failure reaches the callback as a NullPointerException object
        // and is not thrown.
        if (isConnected()) {
            try {
                client.publish(topic, payload, qosLevels.get(qosLevel), retain, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        if (callback != null) {
                            callback.onFailure(throwable);
                        }
                    }
                });
            } catch (MqttException e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        } else {
            if (callback != null) {
                callback.onFailure(new NullPointerException("client has not connected to broker"));
            }
        }
    }

    @Override
    public void subscribe(final String[] topics, final QosLevel qosLevel, final SubscribeCallback callback) {
        if (!isConnected()) {
            if (callback != null) {
                callback.onFailure(new NullPointerException("client has not connected to broker"));
            }
            return;
        }

        // The set drops duplicate topics, and the loop then removes topics already cached at the
        // same QoS. For example, topics [a, b, a] with a cached at AT_LEAST_ONCE and qosLevel
        // AT_LEAST_ONCE leave {b}, sent as one subscribe with QoS array [1].
        final Set<String> topicSet = new HashSet<>(Arrays.asList(topics));
        for (String topic : Arrays.asList(topics)) {
            // Enum constants compare by identity, so == matches the QosLevel. A topic missing from
            // the cache gives null and is kept, and so is a topic cached at a different QoS, which
            // is subscribed again.
            if (topicQos.get(topic) == qosLevel) {
                topicSet.remove(topic);
            }
        }

        if (topicSet.size() == 0) {
            //all topics have been subscribed
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }

        String [] subscribeTopics = topicSet.toArray(new String[topicSet.size()]);
        int[] qosArray = new int[subscribeTopics.length];
        for (int i = 0; i < subscribeTopics.length; i++) {
            qosArray[i] = qosLevels.get(qosLevel);
        }

        try {
            client.subscribe(subscribeTopics, qosArray, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    // The cache is updated only after the broker acknowledges, so a failed
                    // subscribe leaves it unchanged and the same topics are sent again on the next
                    // call.
                    for (String topic : topicSet) {
                        topicQos.put(topic, qosLevel);
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    if (callback != null) {
                        callback.onFailure(throwable);
                    }
                }
            });
        } catch (MqttException e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    @Override
    public void unsubscribe(String[] topics, final UnsubscribeCallback callback) {
        if (!isConnected()) {
            if (callback != null) {
                callback.onFailure(new NullPointerException("client has not connected to broker"));
            }
            return;
        }

        // Only topics present in the cache are sent, with duplicates collapsed, and unknown topics
        // count as already unsubscribed.
        final Set<String> topicSet = new HashSet<>(Arrays.asList(topics));
        for (String topic : Arrays.asList(topics)) {
            if (topicQos.get(topic) == null) {
                topicSet.remove(topic);
            }
        }

        if (topicSet.size() == 0) {
            //none of the topics is subscribed
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }

        String [] unsubscribeTopics = topicSet.toArray(new String[topicSet.size()]);

        try {
            client.unsubscribe(unsubscribeTopics, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    // Entries are removed only on acknowledgement, so after a failure the topics
                    // still count as subscribed and a retry sends them again.
                    for (String topic : topicSet) {
                        topicQos.remove(topic);
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    if (callback != null) {
                        callback.onFailure(throwable);
                    }
                }
            });
        } catch (MqttException e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }
}
