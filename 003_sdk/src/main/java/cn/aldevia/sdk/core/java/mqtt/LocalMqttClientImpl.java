/*
 * Implements MqttClientInterface in process by calling the XLinkLocalMqttBroker singleton instead
 * of opening a network connection. init accepts only the fixed local host URL and client id, and
 * connect just sets a flag. Publish, subscribe and unsubscribe work whether or not that flag is
 * set. Messages the broker delivers through the shared listener reach the callback passed to init.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;

import java.util.HashMap;
import java.util.Map;

public class LocalMqttClientImpl implements MqttClientInterface {

    public static final String LOCAL_CLIENT_HOST_URL = "local_host";
    public static final String LOCAL_CLIENT_ID = "local_client";

    public static final String LOCAL_USERNAME = "local_username";
    public static final String LOCAL_PASSWORD = "local_password";

    /**
     * Translates the QoS enum into broker levels; for example, AT_LEAST_ONCE becomes 1.
     */
    private static final Map<MQTTQoS, Integer> qosLevels = new HashMap<>();

    static {
        qosLevels.put(MQTTQoS.AT_MOST_ONCE, 0);
        qosLevels.put(MQTTQoS.AT_LEAST_ONCE, 1);
        qosLevels.put(MQTTQoS.EXACTLY_ONCE, 2);
    }

    private String hostUrl;
    private String clientId;

    private ClientCallback clientCallback;

    private boolean connected;

    @Override
    public void init(String hostUrl, String clientId, ClientCallback callback) throws Exception {
        // The emptiness check comes first, so the equals calls below never see null; any other
        // host or id is rejected.
        if (!StringUtil.isAllNotEmpty(hostUrl, clientId)) throw new Exception("hostUrl or clientId is null");
        if (!hostUrl.equals(LOCAL_CLIENT_HOST_URL)) throw new Exception("hostUrl should be LOCAL_CLIENT_HOST_URL ("+LOCAL_CLIENT_HOST_URL+")");
        if (!clientId.equals(LOCAL_CLIENT_ID)) throw new Exception("clientId should be LOCAL_CLIENT_ID ("+LOCAL_CLIENT_ID+")");

        this.hostUrl = hostUrl;
        this.clientId = clientId;
        this.clientCallback = callback;
    }

    @Override
    public void deinit() {
        // Broker subscriptions made with brokerListener stay registered; clearing the callback
        // makes the listener drop later messages.
        this.clientCallback = null;
        this.connected = false;
    }

    @Override
    public void connect(ConnectOption connectOpt, ConnectCallback callback) {
        // Ignores connectOpt and cannot fail, so the callback always gets onSuccess.
        connected = true;
        if (callback != null) callback.onSuccess();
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
    public void publish(String topic, byte[] payload, MQTTQoS qoS, boolean retained, PublishCallback publishCallback) {
        // The callback reports the broker's boolean result, with failures given as
        // MQTT_FAIL_LOCAL_PUBLISH.
        boolean result = XLinkLocalMqttBroker.getInstance().publish(topic, payload, qosLevels.get(qoS), retained);
        if (publishCallback != null) {
            if (result) {
                publishCallback.onSuccess();
            } else {
                publishCallback.onFailure(new XLinkCoreException("publish fail", XLinkErrorCodes.MQTT_FAIL_LOCAL_PUBLISH));
            }
        }
    }

    @Override
    public void subscribeTopic(String[] topics, MQTTQoS mqttQoS, SubscribeCallback subscribeCallback) {
        XLinkLocalMqttBroker.getInstance().subscribeTopic(topics, brokerListener);
        // mqttQoS is ignored and success is reported unconditionally.
        if (subscribeCallback != null) subscribeCallback.onSuccess();
    }

    @Override
    public void unsubscribeTopic(String[] topics, UnsubscribeCallback unsubscribeCallback) {
        XLinkLocalMqttBroker.getInstance().unsubscribeTopic(topics, brokerListener);
        if (unsubscribeCallback != null) unsubscribeCallback.onSuccess();
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * One listener per client; subscribe and unsubscribe pass this same instance to the broker.
     */
    private BrokerMessageListener brokerListener = new BrokerMessageListener() {
        @Override
        public void onRecvPublishMsg(int messageId, String topic, byte[] payload) {
            if (clientCallback != null) {
                clientCallback.onRecvPublish(messageId, topic, payload);
            }
        }
    };
}
