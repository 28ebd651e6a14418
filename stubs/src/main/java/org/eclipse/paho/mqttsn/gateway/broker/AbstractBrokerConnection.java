// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, a client's link to the broker.
package org.eclipse.paho.mqttsn.gateway.broker;

import org.eclipse.paho.mqttsn.gateway.core.Dispatcher;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.utils.Address;

/**
 * The broker side of one client. The gateway hands it the client's messages through
 * sendMqttMessage; it puts what goes back to the client on the dispatcher as a Message.
 */
public abstract class AbstractBrokerConnection {
    /**
     * Hears the link to the broker open and close.
     */
    public interface Listener {
        void onConnected(String brokerIp, int brokerPort);

        void onDisconnected(String brokerIp, int brokerPort);
    }

    private final Address address;
    private Dispatcher dispatcher;
    private Listener listener;
    private String brokerIp;
    private int brokerPort;

    protected AbstractBrokerConnection(Address address) {
        this.address = address;
    }

    /**
     * Called by the gateway before connect().
     */
    public void attach(Dispatcher dispatcher, Listener listener, String brokerIp, int brokerPort) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.brokerIp = brokerIp;
        this.brokerPort = brokerPort;
    }

    public abstract void sendMqttMessage(MqttMessage message) throws MqttsException;

    public abstract void connect() throws MqttsException;

    public abstract void disconnect();

    public abstract void shutdown();

    /**
     * The client's address.
     */
    public Address getAddress() {
        return address;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    public Listener getListener() {
        return listener;
    }

    public String getBorkerIp() {
        return brokerIp;
    }

    public int getBorkerPort() {
        return brokerPort;
    }
}
