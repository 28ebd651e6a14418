/*
 * Implements MqttClient in process without opening a network connection: publishes, subscriptions
 * and unsubscriptions go to the LocalMqttBroker singleton, and success is reported at once.
 * Messages the broker delivers for this client's subscriptions come through one shared internal
 * listener and go to the MqttEventListener given to init. connect and disconnect only flip a flag.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class LocalMqttClient implements MqttClient {
    /**
     * Maps the QoS enum to the numeric level 0, 1 or 2 that is passed to the broker.
     */
    private static final Map<MQTTQoS, Integer> qosMap = new HashMap<>();

    static {
        qosMap.put(MQTTQoS.AT_MOST_ONCE, 0);
        qosMap.put(MQTTQoS.AT_LEAST_ONCE, 1);
        qosMap.put(MQTTQoS.EXACTLY_ONCE, 2);
    }

    private String hostUrl;
    private String clientId;

    private MqttEventListener listener;
    private boolean connected;

    /**
     * Every subscribe and unsubscribe passes this same object to the broker. It reads listener on
     * each message, so after release any arriving message is dropped.
     */
    private LocalMqttBroker.MessageListener internalListener = new LocalMqttBroker.MessageListener() {

        @Override
        public void onMessage(int msgId, String topic, byte[] payload) {
            if (LocalMqttClient.this.listener != null) {
                LocalMqttClient.this.listener.onMessageArrived(msgId, topic, payload);
            }
        }
    };

    @Override
    public void init(String hostUrl, String clientId, MqttEventListener listener) {
        try {
            // Only the exact strings local_host and local_client are accepted. Any other value, or
            // an empty one, makes init throw before any field is set.
            if (!StringUtil.isAllNotEmpty(hostUrl, clientId)) {
                throw new Exception("hostUrl or clientId is null");
            } else if (!hostUrl.equals("local_host")) {
                throw new Exception("hostUrl should be LOCAL_CLIENT_HOST_URL (local_host)");
            } else if (!clientId.equals("local_client")) {
                throw new Exception("clientId should be LOCAL_CLIENT_ID (local_client)");
            }

            this.hostUrl = hostUrl;
            this.clientId = clientId;
            this.listener = listener;
        } catch (Throwable thrown) {
            // The exceptions raised above are checked, and init declares no throws clause, so they
            // are rethrown unchanged through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void release() {
        listener = null;
        connected = false;
    }

    @Override
    public void connect(ConnectOptions options, ConnectCallback callback) {
        connected = true;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void disconnect() {
        connected = false;
    }

    @Override
    public void publish(final String topic, final byte[] payload,
                        final MQTTQoS qoS, final boolean retain,
                        PublishCallback callback) {
        // onSuccess is called as soon as the broker call returns; no acknowledgement is awaited.
        LocalMqttBroker.getInstance().publish(topic, payload, qosMap.get(qoS), retain);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void subscribe(final String[] topics, MQTTQoS qoS, SubscribeCallback callback) {
        // The requested qoS is not passed on; only the topics and the shared listener reach the
        // broker.
        LocalMqttBroker.getInstance().subscribeLocal(topics, internalListener);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void unsubscribe(String[] topics, UnsubscribeCallback callback) {
        LocalMqttBroker.getInstance().unsubscribeLocal(topics, internalListener);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    // rethrows the given exception unchanged, even when it is checked
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
