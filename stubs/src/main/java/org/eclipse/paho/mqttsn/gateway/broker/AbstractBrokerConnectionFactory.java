// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, maker of broker connections.
package org.eclipse.paho.mqttsn.gateway.broker;

import org.eclipse.paho.mqttsn.gateway.Gateway;
import org.eclipse.paho.mqttsn.gateway.utils.Address;

/**
 * Makes the broker connection of each client that connects to the gateway.
 */
public abstract class AbstractBrokerConnectionFactory {
    public abstract AbstractBrokerConnection createBroker(Gateway gateway, Address address);
}
