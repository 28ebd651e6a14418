// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, MQTT PUBLISH.
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * Holds a PUBLISH's fields as set. It inherits toBytes, so it yields no bytes here, unlike the
 * library class, which encodes the packet.
 */
public class MqttPublish extends MqttIdMessage {
    private boolean dup;
    private String topicName;
    private int qos;
    private boolean retain;
    private byte[] payload;

    public MqttPublish() {
        super(3);
    }

    public boolean isDup() {
        return dup;
    }

    public void setDup(boolean dup) {
        this.dup = dup;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public int getQos() {
        return qos;
    }

    public void setQos(int qos) {
        this.qos = qos;
    }

    public boolean isRetain() {
        return retain;
    }

    public void setRetain(boolean retain) {
        this.retain = retain;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
