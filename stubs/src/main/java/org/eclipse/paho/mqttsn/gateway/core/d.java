// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, a client handler as the dispatcher sees it.
package org.eclipse.paho.mqttsn.gateway.core;

import java.nio.ByteBuffer;

import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;

/**
 * The gateway's handler of one client.
 */
public interface d {
    /**
     * Takes an MQTT-SN message of this type from the client; body is what follows the type byte.
     */
    void handleClientPacket(int type, ByteBuffer body) throws MqttsException;

    /**
     * Sends a message of the broker connection to the client as MQTT-SN.
     */
    void handleBrokerMessage(MqttMessage message);
}
