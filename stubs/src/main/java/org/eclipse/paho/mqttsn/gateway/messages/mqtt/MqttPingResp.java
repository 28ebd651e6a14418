// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, MQTT PINGRESP.
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

public class MqttPingResp extends MqttMessage {
    public MqttPingResp() {
        super(13);
    }
}
