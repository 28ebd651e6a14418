// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, MQTT PUBREC.
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

public class MqttPubRec extends MqttIdMessage {
    public MqttPubRec() {
        super(5);
    }
}
