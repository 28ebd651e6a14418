// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, MQTT PINGREQ.
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

public class MqttPingReq extends MqttMessage {
    public MqttPingReq() {
        super(12);
    }
}
