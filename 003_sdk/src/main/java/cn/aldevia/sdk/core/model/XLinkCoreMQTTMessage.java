/*
 * Immutable holder of one MQTT message's topic, payload, QoS level and retain flag, all set once
 * by the constructor.
 */
package cn.aldevia.sdk.core.model;

/**
 * A message published on the cloud MQTT client.
 */
public class XLinkCoreMQTTMessage {
    private final String topic;
    private final byte[] payload;
    private final int qos;
    private final boolean retain;

    public XLinkCoreMQTTMessage(String topic, byte[] payload, int qos, boolean retain) {
        this.topic = topic;
        // The payload array is stored as given, so later changes by the caller show through
        // getPayload.
        this.payload = payload;
        this.qos = qos;
        this.retain = retain;
    }

    public String getTopic() {
        return topic;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getQos() {
        return qos;
    }

    public boolean isRetain() {
        return retain;
    }
}
