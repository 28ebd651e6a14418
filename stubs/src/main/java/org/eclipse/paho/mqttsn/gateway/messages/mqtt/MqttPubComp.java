// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, MQTT PUBCOMP.
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

public class MqttPubComp extends MqttIdMessage {
    public MqttPubComp() {
        super(7);
    }
}
