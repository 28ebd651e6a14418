// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, MQTT UNSUBSCRIBE.
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

public class MqttUnsubscribe extends MqttIdMessage {
    private final String topicName;

    public MqttUnsubscribe(int msgId, String topicName) {
        super(10);
        setMsgId(msgId);
        this.topicName = topicName;
    }

    public String getTopicName() {
        return topicName;
    }
}
