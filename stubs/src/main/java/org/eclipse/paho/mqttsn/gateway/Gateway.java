// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway.
package org.eclipse.paho.mqttsn.gateway;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;

import org.eclipse.paho.mqttsn.gateway.broker.AbstractBrokerConnectionFactory;
import org.eclipse.paho.mqttsn.gateway.core.Dispatcher;
import org.eclipse.paho.mqttsn.gateway.core.a;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.eclipse.paho.mqttsn.gateway.utils.ClientAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

/**
 * An MQTT-SN (v1.2) gateway over UDP. Each client that connects gets a broker connection from
 * the broker factory; without a factory there is no broker, and clients are refused.
 * ADVERTISE goes to the system properties mqttsn.advertiseHost (default: loopback) and
 * mqttsn.advertisePort (default 10000).
 */
public class Gateway {
    /**
     * Hears the gateway start and stop, its broker link, and clients come and go.
     */
    public interface ConnectionStateListener {
        void onGatewayStarted(Gateway gateway);

        void onGatewayStopped(Gateway gateway);

        void onBrokerConnected();

        void onBrokerDisconnected();

        void onClientConnected(ClientAddress address);

        void onClientDisconnected(ClientAddress address);
    }

    private AbstractBrokerConnectionFactory brokerFactory;
    private ConnectionStateListener listener;
    private GWParameters parameters = GWParameters.newBuilder().build();
    private volatile Dispatcher dispatcher;
    private volatile boolean connected;

    public void setBrokerFactory(AbstractBrokerConnectionFactory brokerFactory) {
        this.brokerFactory = brokerFactory;
    }

    public void setConnectionStateListener(ConnectionStateListener listener) {
        this.listener = listener;
    }

    /**
     * Binds the UDP port and starts reading; throws UncheckedIOException when the port can't be
     * had. A port of 0 takes a free one, written back into the parameters.
     */
    public void start(GWParameters parameters) {
        if (dispatcher != null) return;
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(parameters.getUdpPort());
            socket.setBroadcast(true);
        } catch (IOException e) {
            throw new UncheckedIOException("MQTT-SN gateway can't bind UDP port " + parameters.getUdpPort(), e);
        }
        parameters.setUdpPort(socket.getLocalPort());
        this.parameters = parameters;
        dispatcher = new Dispatcher(this, socket, brokerFactory, listener, parameters);
        Thread thread = new Thread(dispatcher, "MQTT-SN gateway " + parameters.getGwId());
        thread.setDaemon(true);
        thread.start();
        GatewayLogger.info("gateway " + parameters.getGwId() + " listens on UDP port " + parameters.getUdpPort());
        if (listener != null) listener.onGatewayStarted(this);
    }

    /**
     * Drops every client, closes the port and tells the listener.
     */
    public void stop() {
        Dispatcher stopping = dispatcher;
        if (stopping == null) return;
        dispatcher = null;
        stopping.stop();
        if (connected) {
            connected = false;
            if (listener != null) listener.onBrokerDisconnected();
        }
        GatewayLogger.info("gateway " + parameters.getGwId() + " stopped");
        if (listener != null) listener.onGatewayStopped(this);
    }

    public boolean isStarted() {
        return dispatcher != null;
    }

    /**
     * Whether clients can connect: the gateway has started and has a broker factory.
     */
    public boolean isConnected() {
        return connected;
    }

    public void connectBroker() {
        if (dispatcher == null || connected) return;
        if (brokerFactory == null) {
            GatewayLogger.error("no broker factory: clients are refused");
            return;
        }
        connected = true;
        if (listener != null) listener.onBrokerConnected();
    }

    public GWParameters getParameters() {
        return parameters;
    }

    /**
     * Sends one ADVERTISE (gateway id, 10 s to the next) to the address the settings give.
     */
    public void broadcastAdvertiseOnce() {
        Dispatcher current = dispatcher;
        if (current == null) return;
        try {
            String host = System.getProperty("mqttsn.advertiseHost");
            InetAddress to = host == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host);
            Address target = new Address(to, Integer.getInteger("mqttsn.advertisePort", 10000));
            current.send(target, 0x00, new byte[]{(byte) parameters.getGwId(), 0, 10});
        } catch (IOException e) {
            GatewayLogger.warn("ADVERTISE not sent: " + e);
        }
    }

    /**
     * Forgets the client's topic ids.
     */
    public void resetClient(Address address) {
        a client = client(address);
        if (client != null) client.c();
    }

    /**
     * Reserves count topic ids for the client; the first of them, -1 when it isn't connected.
     */
    public int getInitTopicId(Address address, int count) {
        a client = client(address);
        return client != null ? client.a(count) : -1;
    }

    public void subscribePreTopics(Address address, Map<Integer, String> topics) {
        a client = client(address);
        if (client != null) client.a(topics);
    }

    /**
     * Maps the topics under keys 1, 2 ... to the ids from initTopicId on.
     */
    public void subscribeDynamicTopics(Address address, int initTopicId, Map<Integer, String> topics) {
        a client = client(address);
        if (client != null) client.a(initTopicId, topics);
    }

    private a client(Address address) {
        Dispatcher current = dispatcher;
        return current == null ? null : (a) current.getHandler(address);
    }
}
