// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, an MQTT message with an id.
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * An MQTT message that carries a message id.
 */
public abstract class MqttIdMessage extends MqttMessage {
    private int msgId;

    protected MqttIdMessage(int msgType) {
        super(msgType);
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }
}
