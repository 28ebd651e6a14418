// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, its UDP side and client table.
package org.eclipse.paho.mqttsn.gateway.core;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.mqttsn.gateway.Gateway;
import org.eclipse.paho.mqttsn.gateway.broker.AbstractBrokerConnection;
import org.eclipse.paho.mqttsn.gateway.broker.AbstractBrokerConnectionFactory;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.eclipse.paho.mqttsn.gateway.utils.ClientAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

/**
 * Reads MQTT-SN (v1.2) datagrams on the gateway's socket and hands each to the handler of the
 * client it came from; a CONNECT from a new address makes that handler and its broker
 * connection. What a broker connection puts here goes back to its client, always to the address
 * the client sent from.
 */
public final class Dispatcher implements Runnable {
    private final Gateway gateway;
    private final DatagramSocket socket;
    private final AbstractBrokerConnectionFactory factory;
    private final Gateway.ConnectionStateListener listener;
    private final GWParameters parameters;
    private final Map<Address, a> clients = new ConcurrentHashMap<>();

    public Dispatcher(Gateway gateway, DatagramSocket socket, AbstractBrokerConnectionFactory factory,
                      Gateway.ConnectionStateListener listener, GWParameters parameters) {
        this.gateway = gateway;
        this.socket = socket;
        this.factory = factory;
        this.listener = listener;
        this.parameters = parameters;
    }

    /**
     * The handler of the client at this address, null when none is connected there.
     */
    public d getHandler(Address address) {
        return clients.get(address);
    }

    /**
     * Type 2 sends its MQTT message to the client; a type-3 control message of type 1
     * (keep-alive expired) drops the client. A message for an address without a client is
     * dropped.
     */
    public void putMessage(Message message) {
        a client = clients.get(message.getAddress());
        if (client == null) return;
        if (message.getType() == 2 && message.getMqttMessage() != null) {
            client.handleBrokerMessage(message.getMqttMessage());
        } else if (message.getType() == 3 && message.getControlMessage() != null
                && message.getControlMessage().getMsgType() == 1) {
            drop(client);
        }
    }

    @Override
    public void run() {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                receive(new ClientAddress(packet.getAddress(), packet.getPort()), ByteBuffer.wrap(buffer, 0, packet.getLength()));
            } catch (IOException e) {
                if (!socket.isClosed()) GatewayLogger.warn("UDP receive failed: " + e);
            } catch (MqttsException | RuntimeException e) {
                GatewayLogger.warn("message from " + packet.getAddress() + ":" + packet.getPort() + " failed: " + e);
            }
        }
    }

    /**
     * Header: length (one byte, or 0x01 and two bytes when longer than 255), message type.
     */
    private void receive(ClientAddress from, ByteBuffer in) throws MqttsException {
        int length = in.get() & 0xFF;
        if (length == 1) length = in.getShort() & 0xFFFF;
        if (length > in.limit()) return;
        in.limit(length);
        int type = in.get() & 0xFF;
        a client = clients.get(from);
        if (client == null && type == 0x04) {
            if (!gateway.isConnected()) {
                send(from, 0x05, new byte[]{1}); // CONNACK: rejected, congestion (no broker)
                return;
            }
            AbstractBrokerConnection broker = factory.createBroker(gateway, from);
            client = new a(this, from, broker);
            broker.attach(this, client, parameters.getBrokerURL(), parameters.getBrokerTcpPort());
            clients.put(from, client);
            try {
                broker.connect();
            } catch (MqttsException e) {
                clients.remove(from);
                send(from, 0x05, new byte[]{1});
                throw e;
            }
            if (listener != null) listener.onClientConnected(from);
        }
        if (client != null) {
            client.handleClientPacket(type, in);
        } else {
            GatewayLogger.info("MQTT-SN message type " + type + " from " + from + ", which is not connected");
        }
    }

    /**
     * Ends a client's session: DISCONNECT to the client, its broker connection closed, and the
     * listener told, once.
     */
    void drop(a client) {
        if (!clients.remove(client.getAddress(), client)) return;
        send(client.getAddress(), 0x18, new byte[0]);
        client.getBroker().disconnect();
        if (listener != null) listener.onClientDisconnected(client.getAddress());
    }

    /**
     * Drops every client and closes the socket.
     */
    public void stop() {
        new ArrayList<>(clients.values()).forEach(this::drop);
        socket.close();
    }

    public void send(Address to, int type, byte[] body) {
        int length = body.length + 2;
        ByteBuffer out = length > 255
                ? ByteBuffer.allocate(length + 2).put((byte) 1).putShort((short) (length + 2))
                : ByteBuffer.allocate(length).put((byte) length);
        sendRaw(to, out.put((byte) type).put(body).array());
    }

    void sendRaw(Address to, byte[] bytes) {
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, to.getIPaddress(), to.getPort()));
        } catch (IOException e) {
            GatewayLogger.warn("UDP send to " + to + " failed: " + e);
        }
    }
}
