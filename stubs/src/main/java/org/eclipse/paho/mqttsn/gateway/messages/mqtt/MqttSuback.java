// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, MQTT SUBACK.
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

public class MqttSuback extends MqttIdMessage {
    private int grantedQoS;

    public MqttSuback() {
        super(9);
    }

    public int getGrantedQoS() {
        return grantedQoS;
    }

    public void setGrantedQoS(int grantedQoS) {
        this.grantedQoS = grantedQoS;
    }
}
