// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, MQTT SUBSCRIBE.
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * A client's subscription (type 8), or, with type 2147483646, a topic name that the client
 * registered, handed on for the broker to know.
 */
public class MqttSubscribe extends MqttIdMessage {
    private final String topicName;
    private final int requestedQoS;

    public MqttSubscribe(int msgId, String topicName, int requestedQoS) {
        this(8, msgId, topicName, requestedQoS);
    }

    private MqttSubscribe(int msgType, int msgId, String topicName, int requestedQoS) {
        super(msgType);
        setMsgId(msgId);
        this.topicName = topicName;
        this.requestedQoS = requestedQoS;
    }

    public static MqttSubscribe topicRegister(int msgId, String topicName) {
        return new MqttSubscribe(2147483646, msgId, topicName, 0);
    }

    public String getTopicName() {
        return topicName;
    }

    public int getRequestedQoS() {
        return requestedQoS;
    }
}
