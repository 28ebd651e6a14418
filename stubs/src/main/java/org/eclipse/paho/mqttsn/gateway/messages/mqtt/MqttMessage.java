// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, an MQTT message.
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * A message between the gateway and a broker connection. Its type is the MQTT packet type
 * (1 CONNECT, 2 CONNACK, 3 PUBLISH ... 13 PINGRESP); a bare message has type 0.
 */
public class MqttMessage {
    private final int msgType;

    public MqttMessage() {
        this(0);
    }

    protected MqttMessage(int msgType) {
        this.msgType = msgType;
    }

    public int getMsgType() {
        return msgType;
    }

    /**
     * The bytes this message puts on the wire to the client as they stand; the gateway sends
     * them for a type it doesn't translate, and nothing when there are none.
     */
    public byte[] toBytes() {
        return new byte[0];
    }
}
