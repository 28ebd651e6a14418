/*
 * Defines the client contract used by LocalMqttClient and by the task layer. A caller runs init
 * with a host, a client id and an event listener, then connect, publish, subscribe and
 * unsubscribe, each reporting through a callback, and finally release.
 */
package cn.aldevia.sdk.core.java.mqtt;

public interface MqttClient {

    class ConnectOptions {
        /**
         * Unset options keep Java defaults: keepAliveSeconds 0, cleanSession false and no
         * credentials. Only the timeout has its own default, 15 seconds.
         */
        public int timeoutSeconds = 15;
        public String username;
        public String password;
        public int keepAliveSeconds;
        public boolean cleanSession;
    }

    interface MqttEventListener {
        void onConnectionLost(Throwable cause);
        void onMessageArrived(int msgId, String topic, byte[] payload);
    }

    interface CallbackBase {
        void onSuccess();
        void onFailure(Throwable cause);
    }

    interface PublishCallback extends CallbackBase {}

    interface SubscribeCallback extends CallbackBase {}

    interface UnsubscribeCallback extends CallbackBase {}

    interface ConnectCallback extends CallbackBase {
        /**
         * MqttClientTask treats any call here as a failed connect and passes the code on.
         */
        void onConnectResult(int returnCode);
    }

    void init(String hostUrl, String clientId, MqttEventListener listener);

    void release();

    void connect(ConnectOptions options, ConnectCallback callback);

    boolean isConnected();

    void disconnect();

    void publish(String topic, byte[] payload, MQTTQoS qoS, boolean retain, MqttClient.PublishCallback callback);

    void subscribe(String[] topics, MQTTQoS qoS, MqttClient.SubscribeCallback callback);

    void unsubscribe(String[] topics, MqttClient.UnsubscribeCallback callback);
}
