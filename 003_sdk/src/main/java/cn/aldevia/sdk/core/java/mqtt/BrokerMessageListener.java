package cn.aldevia.sdk.core.java.mqtt;

/**
 * Receives the publishes of the in-process broker on the topics it subscribed.
 */
public interface BrokerMessageListener {
    void onRecvPublishMsg(int msgId, String topic, byte[] data);
}
