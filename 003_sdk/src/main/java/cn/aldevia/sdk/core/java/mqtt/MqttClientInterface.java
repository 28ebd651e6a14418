/*
 * Declares the MQTT client contract the SDK codes against, together with its option and callback
 * types. A caller runs init with the broker URL, client id and a ClientCallback, then connect with
 * a ConnectOption. publish, subscribe and unsubscribe each report through their own callback, and
 * deinit ends the client.
 */
package cn.aldevia.sdk.core.java.mqtt;

/**
 * 说明:paho mqtt client
 */

public interface MqttClientInterface {

    public static class ConnectOption {
        public int connectTimeout = 15;
        public String userName;
        public String password;
        public int keepAlive;
        public boolean clearSession;

        @Override
        public String toString() {
            // Builds a JSON-like string for logs with the password masked. A null password still
            // yields quoted text, e.g. "password":"null".
            return "{" +
                    "\"userName\":\"" + userName + "\"" +
                    ",\"password\":\"" + (password == null ? null : "******") + "\"" +
                    ",\"keepAlive\":" + keepAlive +
                    ",\"clearSession\":" + clearSession +
                    ",\"connectTimeout\":" + connectTimeout +
                    '}';
        }
    }

    public interface AbstractMqttActionListener {
        public void onSuccess();
        public void onFailure(Throwable error);
    }

    public interface ConnectCallback extends AbstractMqttActionListener {
        /**
         * Extra overload for failures reported as an integer reason code rather than a Throwable.
         */
        public void onFailure(int code);
    }

    public interface PublishCallback extends AbstractMqttActionListener {}
    public interface SubscribeCallback extends AbstractMqttActionListener {}
    public interface UnsubscribeCallback extends AbstractMqttActionListener {}

    /**
     * Receives events not tied to one request: a lost connection, and each incoming publish with
     * its message id.
     */
    public interface ClientCallback {
        public void onConnectionLost(Throwable cause);
        public void onRecvPublish(int msgId, String topic, byte[] payload);
    }

    public void init(String mqttUrl, String clientId, ClientCallback clientCallback) throws Exception;
    public void deinit();
    public void connect(ConnectOption connectOption, ConnectCallback callback);
    public boolean isConnected();
    public void disconnect();
    public void publish(String topic, byte[] payload, MQTTQoS qos, boolean retain, PublishCallback callback);
    public void subscribeTopic(String[] topic, MQTTQoS qos, SubscribeCallback callback);
    public void unsubscribeTopic(String[] topic, UnsubscribeCallback callback);
}
