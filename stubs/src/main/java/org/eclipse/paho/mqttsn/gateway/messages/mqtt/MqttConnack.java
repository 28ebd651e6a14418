// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, MQTT CONNACK.
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

public class MqttConnack extends MqttMessage {
    private int returnCode;

    public MqttConnack() {
        super(2);
    }

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }
}
