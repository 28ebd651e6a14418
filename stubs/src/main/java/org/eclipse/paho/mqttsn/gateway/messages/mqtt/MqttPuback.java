// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, MQTT PUBACK.
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

public class MqttPuback extends MqttIdMessage {
    public MqttPuback() {
        super(4);
    }
}
