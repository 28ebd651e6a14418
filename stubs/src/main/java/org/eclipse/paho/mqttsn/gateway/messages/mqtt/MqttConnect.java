// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, MQTT CONNECT.
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

public class MqttConnect extends MqttMessage {
    private final String clientId;
    private final int keepAlive;

    public MqttConnect(String clientId, int keepAlive) {
        super(1);
        this.clientId = clientId;
        this.keepAlive = keepAlive;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Seconds.
     */
    public int getKeepAlive() {
        return keepAlive;
    }
}
