// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, MQTT UNSUBACK.
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

public class MqttUnsuback extends MqttIdMessage {
    public MqttUnsuback() {
        super(11);
    }
}
