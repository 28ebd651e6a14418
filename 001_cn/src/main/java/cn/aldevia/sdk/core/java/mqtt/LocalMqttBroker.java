/*
 * Routes MQTT messages between clients attached through an MQTT-SN gateway and in-process Java
 * listeners. Each transport connection gets a ProtocolHandler, which creates a ConnectedClient in
 * the address-keyed client map in onClientConnected. The handler's connect, subscribe,
 * unsubscribe, publish and ping callbacks then update that record and the topic-to-subscribers
 * map. A client's publish goes to every other subscriber of the same topic string and to local
 * MessageListeners, while publish() sends from the Java side. Subscriptions are stored twice, in
 * topicSubscribers and in each client's own topic set, and forwardPublish checks the latter, so
 * both must change together.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.mqttsn.gateway.Gateway;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttConnect;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPingReq;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPublish;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttSubscribe;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttUnsubscribe;
import org.eclipse.paho.mqttsn.gateway.utils.Address;

/**
 * A local MQTT broker that forwards messages between connected clients and local listeners.
 */
public class LocalMqttBroker {

    private static final String TAG = "XLinkLocalMqttBroker";
    //All clients
    private Map<Address, ConnectedClient> clients = new ConcurrentHashMap<>();
    //Topic subscribers
    private Map<String, Set<ConnectedClient>> topicSubscribers = new ConcurrentHashMap<>();
    //Local/Java subscribe
    private Map<String, Set<MessageListener>> localSubscribers = new HashMap<>();
    /**
     * Told of a client after its first ping and when it is removed; as a copy-on-write list, each
     * loop over it walks a snapshot that listeners added or removed meanwhile do not disturb.
     */
    private List<ClientListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Held between start and stop.
     */
    private Gateway gateway;

    /**
     * The single instance is built on first call, when the JVM initializes the holder class, which
     * it does once.
     */
    public static LocalMqttBroker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final LocalMqttBroker INSTANCE = new LocalMqttBroker();
    }

    private LocalMqttBroker() {
    }

    /**
     * Only records the gateway; clients appear through handlers from newHandler, not through this
     * call.
     */
    public void start(Gateway gateway) {
        this.gateway = gateway;
        XLog.d(TAG, "start");
    }

    /**
     * Stops the broker, notifies the listeners and closes all client transports.
     */
    public void stop() {
        XLog.d(TAG, "stop");
        // The clients are copied first because the map is cleared below, but their handlers are
        // still needed afterwards to close each transport.
        Collection<ConnectedClient> connectedClients = new ArrayList<>(clients.values());
        for (ConnectedClient client : connectedClients) {
            // Listeners hear of every client before the listener list itself is cleared.
            for (ClientListener listener : listeners) {
                listener.onClientDisconnected(client);
            }
        }
        clients.clear();
        topicSubscribers.clear();
        localSubscribers.clear();
        listeners.clear();
        gateway = null;

        // Transports are closed last; if closing leads back into onClientDisconnected,
        // removeClient finds no record and returns early, so listeners are not told a second time.
        for (ConnectedClient client : connectedClients) {
            if (client.getHandler() != null) {
                client.getHandler().closeTransport();
            }
        }
    }

    /**
     * Forwards a client's publish to every subscriber of the exact topic string except the client
     * at publishAddress, so a publisher gets no echo of its own message. One MqttPublish with a
     * random id in 0..65534 is shared by all recipients, and forwardPublish still drops it for any
     * client whose own topic set lacks the topic.
     */
    private void publishToSubscribers(Address publishAddress, String topic, byte[] payload, int qos, boolean retained) {
        Set<ConnectedClient> clients = topicSubscribers.get(topic);
        XLog.d(TAG, "publish: " + topic + " to " + clients);
        if (!CommonUtil.isEmpty(clients)) {
            MqttPublish pub = new MqttPublish();
            pub.setDup(false);
            pub.setTopicName(topic);
            pub.setQos(qos);
            pub.setMsgId(new Random().nextInt(0xffff));
            pub.setRetain(retained);
            pub.setPayload(payload);

            for (ConnectedClient client : clients) {
                // Clients with no address are skipped; the sender is matched by Address.equals,
                // not by ConnectedClient.equals.
                if (client.getAddress() != null && !client.getAddress().equals(publishAddress)) {
                    client.getHandler().forwardPublish(pub);
                }
            }
        }
    }

    /**
     * Publishes a message to all clients subscribed to the topic.
     *
     * @param topic      the name of the topic to publish to
     * @param payload    the payload to be set in the message
     * @param qos        the quality of service to delivery the message at (0,1,2)
     * @param retainFlag whether or not this message should be retained by the server.
     */
    public void publish(String topic, byte[] payload, int qos, boolean retainFlag) {
        // Unlike publishToSubscribers, this excludes no client and does not reach local
        // MessageListeners; with no subscribers it only logs.
        Set<ConnectedClient> clients = topicSubscribers.get(topic);
        if (!CommonUtil.isEmpty(clients)) {
            XLog.d(TAG, "publish: " + topic + " to " + clients);
            MqttPublish pub = new MqttPublish();
            pub.setDup(false);
            pub.setTopicName(topic);
            pub.setQos(qos);
            pub.setMsgId(new Random().nextInt(0xffff));
            pub.setRetain(retainFlag);
            pub.setPayload(payload);

            for (ConnectedClient client : clients) {
                client.getHandler().forwardPublish(pub);
            }
        } else {
            XLog.d(TAG, "not client subscribe this topic and will not publish");
        }
    }

    /**
     * Subscribes a local listener to the given topics.
     */
    public void subscribeLocal(String[] topic, MessageListener listener) {
        // A null listener is ignored.
        if (listener == null) {
            return;
        }
        XLog.d(TAG, "local subscribeTopic: " + Arrays.toString(topic));
        // Each topic gets its own listener set, created on first use; a set holds a listener at
        // most once, judged by its equals and hashCode.
        for (String s : topic) {
            Set<MessageListener> listenerSet = localSubscribers.get(s);
            if (listenerSet == null) {
                listenerSet = new HashSet<>();
                localSubscribers.put(s, listenerSet);
            }
            if (!listenerSet.contains(listener)) {
                listenerSet.add(listener);
            }
        }
    }

    /**
     * Unsubscribes a local listener from the given topics.
     */
    public void unsubscribeLocal(String[] topic, MessageListener listener) {
        if (listener == null) {
            return;
        }
        XLog.d(TAG, "local unsubscribeTopic: " + Arrays.toString(topic));
        // Topics that were never subscribed are skipped, and sets left empty stay in the map.
        for (String s : topic) {
            Set<MessageListener> listenerSet = localSubscribers.get(s);
            if (listenerSet != null && listenerSet.contains(listener)) {
                listenerSet.remove(listener);
            }
        }
    }

    /**
     * Null and duplicate listeners are ignored, so a listener added twice is still called once per
     * event.
     */
    public void addListener(ClientListener listener) {
        if (listener == null) {
            return;
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes the client from the subscriber set of each topic in its own topic list, then tells
     * every ClientListener it disconnected, whether or not it ever reached the connected state.
     * With removeFromClientsList false the record stays in clients, so getClient still finds it;
     * an unknown address only logs.
     */
    public void removeClient(Address address, boolean removeFromClientsList) {
        ConnectedClient connectedClient = getClient(address);
        if (connectedClient == null) {
            XLog.d(TAG, "resetConnectedClient for null client : mAddress=" + address);
            return;
        }

        XLog.d(TAG, "---------------- unsubscribeTopics -------------------");
        XLog.d(TAG, "client = " + address);

        Set<String> topics = connectedClient.getTopics();
        //Unsubscribe all topics of the current client
        for (String topic : topics) {
            // Subscriber sets compare ConnectedClient by address info string, so this finds the
            // entry even if it is another instance for the same address.
            Set<ConnectedClient> connectedClients = topicSubscribers.get(topic);
            if (connectedClients != null) {
                connectedClients.remove(connectedClient);
                XLog.d(TAG, topic);
                if (connectedClients.size() <= 0) {
                }
            }
        }

        XLog.d(TAG, "---------------- unsubscribeTopics end --------------------");
        if (removeFromClientsList) {
            //Remove from Clients
            clients.remove(address);
        }
        for (ClientListener listener : listeners) {
            listener.onClientDisconnected(connectedClient);
        }
    }

    /**
     * Removes the client's subscriptions and notifies the listeners; the client stays in the client list.
     *
     * @param address
     */
    public void disconnect(Address address) {
        // ProtocolHandler.onClientDisconnected calls this first and then removes the map entry
        // itself.
        removeClient(address, false);
    }

    /**
     * Close the client socket connection.
     */
    public void closeAllClients() {
        // Unlike stop, this leaves the maps and listeners in place; whatever the transports do
        // when closed decides whether records are removed.
        if (clients.size() > 0) {
            Collection<ConnectedClient> connectedClients = clients.values();
            for (ConnectedClient client : connectedClients) {
                if (client != null && client.getHandler() != null) {
                    client.getHandler().closeTransport();
                }
            }
        }
    }

    public void removeListener(ClientListener listener) {
        listeners.remove(listener);
    }

    public List<ConnectedClient> getClients() {
        // A snapshot list; changing it does not touch the broker's map.
        return new ArrayList<>(clients.values());
    }

    /**
     * Linear scan that matches the textual host address of each client's Address and its port; a
     * null ip returns null without scanning.
     */
    public ConnectedClient findClient(String ip, int port) {
        if (ip == null) {
            return null;
        }
        for (ConnectedClient client : clients.values()) {
            if (client != null && client.getAddress().getIPaddress().getHostAddress().equals(ip) && client.getAddress().getPort() == port) {
                return client;
            }
        }
        return null;
    }

    public String getClientIdForDevice(XLinkCoreDevice device) {
        // Needs a non-empty device IP and a positive port before searching; otherwise, or with no
        // match, the result is null.
        if (device != null && !StringUtil.isEmpty(device.getDeviceIp())
                && device.getDevicePort() > 0) {
            ConnectedClient identifyClient = findClient(device.getDeviceIp(), device.getDevicePort());
            if (identifyClient != null) {
                return identifyClient.getClientId();
            }
        }
        return null;
    }

    public ConnectedClient findClientForDevice(XLinkCoreDevice device) {
        if (device != null) {
            // Unlike getClientIdForDevice, passes the device's IP and port on unchecked;
            // findClient still returns null for a null IP.
            return findClient(device.getDeviceIp(), device.getDevicePort());
        }
        return null;
    }

    /**
     * Called from onPublish with the original id, topic and payload of a client publish whose
     * topic exactly matches a local subscription.
     */
    public interface MessageListener {
        void onMessage(int msgId, String topic, byte[] payload);
    }

    /**
     * onClientConnected fires on a client's first ping after connecting; onClientDisconnected
     * fires from removeClient and from stop.
     */
    public interface ClientListener {
        void onClientConnected(ConnectedClient client);

        void onClientDisconnected(ConnectedClient client);
    }

    /**
     * Handle requests from each client.
     */
    public class ProtocolHandler extends MqttCallbackAdapter {

        /**
         * Set in onClientConnected and used as the client-map key by every other callback, so
         * onClientConnected has to run before them.
         */
        private Address address;

        private String clientId;
        /**
         * Set by registerSink; until then forwardPublish returns false and closeTransport does
         * nothing.
         */
        private LocalMqttConnection.ClientSink transport;

        @Override
        public void onConnect(LocalMqttConnection connection, MqttConnect connect, Runnable complete) {
            XLog.d(TAG, "[client connect]: " + address.getIpAddressInfo());
            // The client id from CONNECT is stored on the record; with no record for this address
            // the method returns without running complete.
            clientId = connect.getClientId();
            //Record clientId
            ConnectedClient connectedClient = getClient(address);
            if (connectedClient == null) {
                XLog.d(TAG, "handleConnect for null client : mAddress=" + address.getIpAddressInfo());
                return;
            }
            connectedClient.setClientId(clientId);
            //The client is only marked as connected after its first ping request, see onPingReq
            connectedClient.setDisconnected();

            complete.run();
        }

        /**
         * A client transport is now ready for messages to be forwarded to it.
         */
        @Override
        public void registerSink(LocalMqttConnection.ClientSink sink) {
            this.transport = sink;
        }

        /**
         * A transport connection has been successfully established.
         */
        @Override
        public void onClientConnected(Address address) {
            this.address = address;
            // Each new transport gets a fresh ConnectedClient, replacing any earlier record under
            // an equal Address key.
            LocalMqttBroker.this.clients.put(address, new ConnectedClient(this.address, this));
        }

        @Override
        public void onClientDisconnected(Address address) {
            if (address == null) {
                return;
            }
            //When the client is disconnected, remove the subscription information and the client itself.
            LocalMqttBroker.this.disconnect(address);
            // disconnect keeps the record, so this explicit remove is what drops the client from
            // the map.
            LocalMqttBroker.this.clients.remove(address);
        }

        /**
         * A publish has been received on this client connection.
         *
         * @param msg      the publish message
         * @param complete the completion callback
         */
        @Override
        public void onPublish(LocalMqttConnection connection, MqttPublish msg, Runnable complete) {
            XLog.d(TAG, "[topic publish]: " + this.address.getIpAddressInfo() + "/" + msg.getTopicName());

            // The publisher's address keeps it out of forwarding, and the retain flag sent on is
            // always false, whatever the incoming message carried.
            publishToSubscribers(connection.getAddress(), msg.getTopicName(), msg.getPayload(), msg.getQos(), false);

            // Local listeners get the client's own message id, while forwarded copies carry a
            // random one.
            Set<MessageListener> listeners = localSubscribers.get(msg.getTopicName());
            if (!CommonUtil.isEmpty(listeners)) {
                for (MessageListener messageListener : listeners) {
                    messageListener.onMessage(msg.getMsgId(), msg.getTopicName(), msg.getPayload());
                }
            }
            complete.run();
        }

        /**
         * A subscribe has been received on this client connection.
         *
         * @param msg      the subscribe message
         * @param complete the completion callback
         */
        @Override
        public void onSubscribe(LocalMqttConnection connection, MqttSubscribe msg, Runnable complete) {
            XLog.d(TAG, "[topic subscribe]: " + this.address.getIpAddressInfo() + "/" + msg.getTopicName());
            // One topic per message; it goes into both the broker's subscriber set and the
            // client's own topic set, because forwardPublish checks the latter.
            String topicName = msg.getTopicName();
            Set<ConnectedClient> connectedClients = topicSubscribers.get(topicName);
            ConnectedClient connectedClient = getClient(address);
            // With no record for this address the subscription is dropped and complete is not run.
            if (connectedClient == null) {
                XLog.d(TAG, "handleSubscribe for null client : mAddress=" + address);
                return;
            }
            // A new set is seeded with this client, so the contains check below finds it and skips
            // a second add.
            if (connectedClients == null) {
                connectedClients = new HashSet<>();
                connectedClients.add(connectedClient);
                topicSubscribers.put(topicName, connectedClients);
            }

            if (!connectedClients.contains(connectedClient)) {
                XLog.d(TAG, "[save topic]: " + msg.getTopicName());
                connectedClients.add(connectedClient);
            }
            connectedClient.getTopics().add(msg.getTopicName());

            complete.run();
        }

        /**
         * A subscribe has been removed on this client connection.
         *
         * @param msg      the unsubscribe message
         * @param complete the completion callback
         */
        @Override
        public void onUnsubscribe(LocalMqttConnection connection, MqttUnsubscribe msg, Runnable complete) {
            XLog.d(TAG, "[topic unsubscribe]: " + this.address.getIpAddressInfo() + "/" + msg.getTopicName());
            Set<ConnectedClient> connectedClients = topicSubscribers.get(msg.getTopicName());
            ConnectedClient connectedClient = getClient(address);
            if (connectedClient == null) {
                XLog.d(TAG, "handleUnsubscribe for null client : mAddress=" + address.getIpAddressInfo());
                return;
            }
            // For an unknown topic only the client's own entry is cleared below.
            if (connectedClients != null) {
                if (connectedClients.contains(connectedClient)) {
                    connectedClients.remove(connectedClient);
                }
                if (connectedClients.size() == 0) {
                    //Clear the empty topic
                    topicSubscribers.remove(msg.getTopicName());
                }
            }

            // From here on forwardPublish refuses this topic for the client.
            connectedClient.getTopics().remove(msg.getTopicName());

            complete.run();
        }

        /**
         * A ping request has been received on this client connection.
         */
        @Override
        public void onPingReq(LocalMqttConnection connection, MqttPingReq msg, Runnable complete) {
            // The superclass handles the ping before the connected flag is looked at.
            super.onPingReq(connection, msg, complete);
            //The client receives the ping request and sends the ping response. At this point, the connection is considered to have been established.
            ConnectedClient connectedClient = getClient(address);
            // onConnect cleared the flag, so only the first ping after it notifies listeners;
            // later pings find the client already connected.
            if (connectedClient != null && !connectedClient.isConnected()) {
                connectedClient.setConnected();
                XLog.d(TAG, "client receive ping request and notify connected" + this.address.getIpAddressInfo());
                //Notify that the client connection was successful
                for (ClientListener listener : listeners) {
                    listener.onClientConnected(connectedClient);
                }
            }
        }

        /**
         * An internal subscribe has been received on this client connection.
         */
        @Override
        public void onSubscribeInternal(LocalMqttConnection connection, MqttSubscribe msg, Runnable complete) {
            // Only messages of this one type are logged; nothing is subscribed and complete is not
            // run.
            if (msg.getMsgType() == 2147483646) {
                String topicName = msg.getTopicName();
                XLog.d(TAG, "[topic register]: " + this.address.getIpAddressInfo() + "/" + topicName);
            }
        }

        /**
         * Delivers only when a sink is registered, the topic is non-empty and this client's own
         * topic set holds it, and returns whether it delivered; publish and publishToSubscribers
         * ignore the result.
         */
        public boolean forwardPublish(MqttPublish forward) {
            if (transport != null && forward != null && !StringUtil.isEmpty(forward.getTopicName())) {
                final ConnectedClient connectedClient = getClient(address);
                if (connectedClient != null && connectedClient.getTopics().contains(forward.getTopicName())) {
                    transport.onMessage(forward);
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }

        /**
         * Ends the connection through the sink's keep-alive expiry path.
         */
        public void closeTransport() {
            if (transport != null) {
                transport.onKeepAliveExpired();
            }
        }


    }

    /**
     * Subscription client
     */
    public static class ConnectedClient {

        Address address;
        String clientId;
        /**
         * Topics this client subscribed to; forwardPublish checks it and removeClient walks it,
         * and getTopics hands out this same set, so callers change it in place.
         */
        private Set<String> subscribedTopics = new HashSet<>();
        ProtocolHandler handler;
        /**
         * False until the first ping after connect; see onPingReq.
         */
        boolean connected;

        /**
         * @param address The client's address
         * @param handler The handler for the client
         */
        public ConnectedClient(Address address, ProtocolHandler handler) {
            this.address = address;
            this.handler = handler;
            connected = false;
        }

        /**
         * Compares only the address info strings, ignoring client id, handler and topics, so a new
         * record for the same address matches an old one inside subscriber sets.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ConnectedClient)) {
                return false;
            }
            ConnectedClient that = (ConnectedClient) o;

            String address1 = that.getAddress() != null ? that.getAddress().getIpAddressInfo() : null;
            String address2 = this.address != null ? this.address.getIpAddressInfo() : null;
            return StringUtil.equals(address1, address2);
        }

        @Override
        public int hashCode() {
            // Hashes the same string equals compares, keeping the two consistent; a client with no
            // address hashes to 0.
            String addressInfo = this.address != null ? this.address.getIpAddressInfo() : null;
            if (addressInfo != null) {
                return addressInfo.hashCode();
            } else {
                return 0;
            }
        }

        public Set<String> getTopics() {
            return subscribedTopics;
        }

        public Address getAddress() {
            return address;
        }

        public ProtocolHandler getHandler() {
            return handler;
        }

        public String getClientId() {
            return clientId;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public void setDisconnected() {
            connected = false;
        }

        public void setConnected() {
            connected = true;
        }

        public boolean isConnected() {
            return connected;
        }

        @Override
        public String toString() {
            // Shows the host address text without the port.
            return "ConnectedClient{" +
                    "mAddress=" + address.getIPaddress().getHostAddress() +
                    ", mClientId='" + clientId + '\'' +
                    '}';
        }
    }

    /**
     * Handle subscribes - subscribers are added even when they aren't connected.
     */
    public void subscribe(Address address, String topicFilters) {
        // Adds a subscription for a client found by address, as onSubscribe does but without a
        // protocol message; the client must already be in the map, though its connected flag is
        // not checked.
        if (topicFilters == null || address == null) {
            return;
        }
        Set<ConnectedClient> connectedClients = topicSubscribers.get(topicFilters);
        ConnectedClient connectedClient = getClient(address);
        if (connectedClient == null) {
            XLog.w(TAG, "handleSubscribe for null client : mAddress=" + address);
            return;
        }
        if (connectedClients == null) {
            connectedClients = new HashSet<>();
            connectedClients.add(connectedClient);
            XLog.d(TAG, "put subscription [" + address.getIPaddress().getHostAddress() + "] " + topicFilters);
            topicSubscribers.put(topicFilters, connectedClients);
        }
        if (!connectedClients.contains(connectedClient)) {
            XLog.d(TAG, "put subscription [" + address.getIPaddress().getHostAddress() + "] " + topicFilters);
            connectedClients.add(connectedClient);
        }
        // The client's topic set lets forwardPublish deliver this topic; adding an existing topic
        // leaves one entry.
        connectedClient.getTopics().add(topicFilters);
        XLog.d(TAG, "clientId = [" + connectedClient.getClientId() + "] save subscribe topic [TopicName]:" + topicFilters);
    }

    public ConnectedClient getClient(Address address) {
        // A null address, or one whose info string is null, gives null; otherwise the Address
        // itself is the key, so lookup rests on Address.equals and hashCode.
        if (address == null || address.getIpAddressInfo() == null) {
            return null;
        } else {
            return clients.get(address);
        }
    }

    /**
     * Generate a protocol handler for a new connection.
     *
     * @param address The new clients address
     * @return The client handler.
     */
    public ProtocolHandler newHandler(Address address) {
        // The handler learns its address later, from onClientConnected.
        return new ProtocolHandler();
    }


}
