// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, MQTT PUBREL.
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

public class MqttPubRel extends MqttIdMessage {
    public MqttPubRel() {
        super(6);
    }
}
