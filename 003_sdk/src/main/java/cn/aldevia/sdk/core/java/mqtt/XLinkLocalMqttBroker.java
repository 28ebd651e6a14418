/*
 * Acts as an in-process MQTT broker registry. Connected ClientSessions are kept by address string
 * in XLinkLocalClientManager, and mTopicMapClient records which addresses subscribed to each
 * topic. Outgoing publishes look up a topic's subscribers, copy that set under its lock, then
 * forward the packet to each session found by address. Local code can also register per-topic
 * BrokerMessageListeners, which notifyRevcMsg calls for received publishes, and
 * ClientConnectionListeners, which are told of connects and disconnects. start must be given the
 * Gateway before disconnectAllClient can exclude it, and stop clears every map and listener set.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.common.data.Filterable;
import cn.aldevia.sdk.common.data.TraversalAction;
import cn.aldevia.sdk.common.data.TraversalIteratorAction;
import cn.aldevia.sdk.core.java.model.codec.SingleBytePacketCodec;
import cn.aldevia.sdk.core.java.model.local.FlagPacket;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.paho.mqttsn.gateway.Gateway;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPublish;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayAddress;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum  XLinkLocalMqttBroker {

    INSTANCE;

    private static final String TAG = "XLinkLocalMqttBroker";

    /**
     * Maps a topic name to the address strings of clients subscribed to it. Every access
     * synchronizes on this map, and readers copy the set under the lock so forwarding happens
     * outside it.
     */
    private final Map<String, Collection<String>> mTopicMapClient = new HashMap<>(64);
    /**
     * Maps a topic name to local listeners, matched by exact topic string in notifyRevcMsg with no
     * wildcard handling.
     */
    private final Map<String, Set<BrokerMessageListener>> mTopicToBrokerListeners = new HashMap<>();
    /**
     * Copy-on-write, so stop and resetClient can iterate it without the lock while other threads
     * add or remove listeners.
     */
    private final Set<ClientConnectionListener> mBrokerClientListeners = new CopyOnWriteArraySet<>();

    public static XLinkLocalMqttBroker getInstance() {
        return INSTANCE;
    }

    private Gateway mGateway;

    /**
     * The address argument is not used; every call returns a fresh handler.
     */
    public LocalMqttMsgHandler createHandler(Address address) {
        return new LocalMqttMsgHandler();
    }

    public void start(@NotNull Gateway gateway){
        mGateway = gateway;
        XLog.d(TAG, "start");
    }

    /**
     * Listeners are told of each disconnect before the listener set is cleared, otherwise they
     * would never hear of it. Sessions are gathered before the manager is cleared and are
     * disconnected only after all broker state is reset.
     */
    public void stop(){
        XLog.d(TAG, "stop");
        XLinkLocalClientManager.getInstance().traverseAllMap(new TraversalAction<String, ClientSession>() {
            @Override
            public boolean doAction(@NotNull String key, ClientSession entry) {
                for (ClientConnectionListener listener : mBrokerClientListeners){
                    listener.onClientDisconnected(entry);
                }
                return false;
            }
        });

        Collection<ClientSession> clientSessions = XLinkLocalClientManager.getInstance().getValues();

        XLinkLocalClientManager.getInstance().clear();
        mTopicMapClient.clear();
        mTopicToBrokerListeners.clear();
        mBrokerClientListeners.clear();
        mGateway = null;

        for (ClientSession clientSession : clientSessions) {
            if (clientSession != null) {
                clientSession.handleDisconnect();
            }
        }
    }

    /**
     * @return         主题id的起始值，找不到客户端时为-1
     */
    public int getInitTopicId(String clientAddr, int count) {
        // The address must be in the same form as the manager's keys, the string
        // Address.getIpAddressInfo returns.
        ClientSession clientSession = XLinkLocalClientManager.getInstance().get(clientAddr);
        if (clientSession != null) {
            return clientSession.nextMessageId(count);
        }
        return -1;
    }

    public Map.Entry<Integer, Integer> subscribeDynamicTopics(String clientAddr, int base, Map<Integer, String> topicsBase) {

        // Yields null when no session is stored under clientAddr; otherwise it yields the
        // session's findMatchingEntry result for base and the id-to-topic map.
        ClientSession clientSession = XLinkLocalClientManager.getInstance().get(clientAddr);
        if (clientSession != null) {
            return clientSession.findMatchingEntry(base, topicsBase);
        }
        return null;
    }

    public void subscribePreTopics(String clientAddr, Map<Integer, String> topicsBase) {
        ClientSession clientSession = XLinkLocalClientManager.getInstance().get(clientAddr);
        if (clientSession != null) {
            clientSession.restoreTopicMap(topicsBase);
        }
    }

    /**
     * Unlike its siblings, this takes an Address and resolves it through getConnectedClient, so a
     * null address is simply ignored.
     */
    public void unsubscribePreTopicsByIds(Address clientAddr, Collection<Integer> ids) {
        ClientSession clientSession = getConnectedClient(clientAddr);
        if (clientSession != null) {
            clientSession.restoreMessageIds(ids);
        }
    }

    public void unsubscribePreTopicsByTopics(String clientAddr, Collection<String> topics) {
        ClientSession clientSession = XLinkLocalClientManager.getInstance().get(clientAddr);
        if (clientSession != null) {
            clientSession.removeSubscriptions(topics);
        }
    }

    /**
     * Relays a publish to every subscriber of its exact topic except the address it came from.
     * With a null exceptAddress nothing is relayed at all. Example: subscribers {A, B} with
     * exceptAddress A forwards only to B.
     */
    void publishBrokerTransmit(String exceptAddress, MqttPublish publish) {
        if (exceptAddress == null || publish == null || publish.getTopicName() == null) return;
        String topic = publish.getTopicName();
        XLog.d(TAG, "publish broker transmit: " + topic + " exceptAddr " + exceptAddress);
        Collection<String> addrSet;
        // The set is copied under the lock so a concurrent subscribe or unsubscribe cannot change
        // it while it is iterated.
        synchronized (mTopicMapClient) {
            Collection<String> subscribers = mTopicMapClient.get(topic);
            addrSet = subscribers == null ? null : new ArrayList<>(subscribers);
        }
        if (CommonUtil.isEmpty(addrSet)) {
            return;
        }
        for (String addr : addrSet){
            if (!StringUtil.equals(addr, exceptAddress)){
                publish(addr, publish);
            }
        }
    }

    /**
     * True only means a session was found under clientAddr and forwardPublish was called; it says
     * nothing about delivery.
     */
    boolean publish(String clientAddr, MqttPublish publish) {
    	 if (clientAddr == null || publish == null || publish.getTopicName() == null) {
             return false;
         }
         String topic = publish.getTopicName();

         ClientSession clientSession = XLinkLocalClientManager.getInstance().get(clientAddr);
         if (clientSession == null){
         	XLog.d(TAG, "public fail: can't find client for publish topic = " + topic + " to " + clientAddr );
         	return false;
         }
         else {
             XLog.d(TAG, "publish: " + topic + " to " + clientAddr );
             clientSession.forwardPublish(publish);
             return true;
         }
    }

    /**
     * Topics are read from the session before reset() so the broker map is cleaned using the
     * subscriptions the session still holds. Then the session is reset, dropped from the manager
     * and reported to listeners as disconnected.
     */
    void resetClient(@NotNull Address address) {
        String addressInfo = address.getIpAddressInfo();
        ClientSession clientSession = getConnectedClient(address);
        if (clientSession == null) {
            XLog.d(TAG, "resetConnectedClient for null client : mAddress=" + address);
            return;
        }
        // 客户端重置连接时，清除对应客户端的订阅
        Collection<String> subscribedTopics = clientSession.getSubscribedTopics();
        synchronized (mTopicMapClient) {
            for (String topic : subscribedTopics){
                if (topic != null){
                    Collection<String> clientSet = mTopicMapClient.get(topic);
                    if (clientSet != null) {
                        // Only this client's address is removed; the topic's entry stays in the
                        // map even when its set becomes empty.
                        clientSet.remove(addressInfo);
                    }
                }
            }
        }
        
        XLog.d(TAG, "---------------- unsubscribeTopics for client : " + address + "-------------------");
        clientSession.reset();
        XLog.d(TAG, "---------------- unsubscribeTopics end --------------------");
        
        XLinkLocalClientManager.getInstance().removeByKey(addressInfo);
        
        for (ClientConnectionListener listener : mBrokerClientListeners){
            listener.onClientDisconnected(clientSession);
        }
    }

    /**
     * Listeners for the exact topic name are called on the caller's thread while the map lock is
     * held, so subscribe and unsubscribe calls from other threads wait until all callbacks return.
     */
    void notifyRevcMsg(@NotNull MqttPublish publish){
        String topic = publish.getTopicName();
        if (topic == null){
            return;
        }
        synchronized (mTopicToBrokerListeners){
            Collection<BrokerMessageListener> listeners = mTopicToBrokerListeners.get(topic);
            if (!CommonUtil.isEmpty(listeners)) {
                for (BrokerMessageListener listener : listeners){
                    listener.onRecvPublishMsg(publish.getMsgId(), publish.getTopicName(), publish.getPayload());
                }
            }
        }
    }

    void notifyClientConnectedChanged(@NotNull ClientSession clientSession, boolean isConnected){
        // The listener-set lock is held during callbacks, so addClientListener and
        // removeClientListener on other threads wait for them.
        synchronized (mBrokerClientListeners){
            if (isConnected){
                for (ClientConnectionListener listener : mBrokerClientListeners){
                    listener.onClientConnected(clientSession);
                }
            }else {
                for (ClientConnectionListener listener : mBrokerClientListeners){
                    listener.onClientDisconnected(clientSession);
                }
            }
        }
    }

    @Nullable
    ClientSession getConnectedClient(Address address) {
        if (address == null) {
            return null;
        }
        // Keys are Address.getIpAddressInfo strings, the same form saveConnectedClient stores
        // under.
        return XLinkLocalClientManager.getInstance().get(address.getIpAddressInfo());
    }

    void saveConnectedClient(@NotNull ClientSession clientSession) {
        String addressInfo = clientSession.getAddress().getIpAddressInfo();
        // A second CONNECT from the same address replaces the stored session; the old one is only
        // logged here, not disconnected.
        ClientSession oldClientSession = XLinkLocalClientManager.getInstance().put(addressInfo, clientSession);
        if (oldClientSession != null) {
            XLog.w(TAG, "duplicate CONNECT for save :address = " + addressInfo + ", replace old client and send CONNACK back");
            XLog.w(TAG, "oldClientId = " + oldClientSession.getClientId() + ", newClientId = " + clientSession.getClientId());
        } else {
            XLog.w(TAG, "client CONNECT :" + clientSession);
        }
    }

    /**
     * 发送消息包给所有订阅该主题的客户端
     */
    public boolean publish(String topic, byte[] payload, int qos, boolean retained) {
        // Only clients recorded in mTopicMapClient for the exact topic receive the packet. The
        // result is true if at least one of them still had a session. Example: subscribers A and B
        // where B's session is gone sends to A and returns true.
        if (topic == null) return false;
        boolean sended = false;
        Collection<String> clients;
        synchronized (mTopicMapClient) {
            Collection<String> subscribers = mTopicMapClient.get(topic);
            clients = subscribers == null ? null : new ArrayList<>(subscribers);
        }
        if (!CommonUtil.isEmpty(clients)) {
            MqttPublish publish = new MqttPublish();
            publish.setDup(false);
            publish.setTopicName(topic);
            publish.setQos(qos);
            // One packet object with one random id in 0..65534 is shared by all subscribers.
            publish.setMsgId(new Random().nextInt(65535));
            publish.setRetain(retained);
            publish.setPayload(payload);
            for (String strAddress : clients) {
                // The |= keeps the flag true once any forward succeeded, so later misses do not
                // reset it.
                sended |= publish(strAddress, publish);
            }
        } else {
            XLog.e(TAG, "this topic not subscribed by any client and will not publish");
        }
        return sended;
    }

    /**
     * 订阅本地主题
     */
    public void subscribeTopic(String[] topics, BrokerMessageListener brokerMessageListener) {
        if (brokerMessageListener == null) return;
        XLog.d(TAG, "local subscribeTopic: " + Arrays.toString(topics));
        for (String topic : topics) {
            if (topic == null) continue;
            // Each non-null topic gets its own set on first use. The HashSet keeps one entry per
            // listener by equals, so repeat calls add nothing.
            synchronized (mTopicToBrokerListeners) {
                Set<BrokerMessageListener> messageListeners = mTopicToBrokerListeners.get(topic);
                if (messageListeners == null) {
                    messageListeners = new HashSet<>();
                    mTopicToBrokerListeners.put(topic, messageListeners);
                }
                if (!messageListeners.contains(brokerMessageListener)) {
                    messageListeners.add(brokerMessageListener);
                }
            }
        }
    }

    /**
     * 取消订阅本地主题
     */
    public void unsubscribeTopic(String[] topics, BrokerMessageListener brokerMessageListener) {
        if (brokerMessageListener == null) return;
        XLog.d(TAG, "local unsubscribeTopic: " + Arrays.toString(topics));
        for (String topic : topics) {
            if (topic == null) continue;
            synchronized (mTopicToBrokerListeners) {
                Set<BrokerMessageListener> brokerMessageListeners = mTopicToBrokerListeners.get(topic);
                // Topics with no set, or without this listener, are skipped; a set that becomes
                // empty stays in the map.
                if (CommonUtil.isEmpty(brokerMessageListeners) || !brokerMessageListeners.contains(brokerMessageListener))
                    continue;
                brokerMessageListeners.remove(brokerMessageListener);
            }
        }
    }

    public void addClientListener(ClientConnectionListener listener) {
        // Null listeners are ignored.
        if (listener == null) return;
        synchronized (mBrokerClientListeners) {
            mBrokerClientListeners.add(listener);
        }
    }
    //断开指定客户端
    public void disconnectClient(byte reason, String clientAddress) {
        // The disconnect notice goes out through the topic publish, so it reaches only clients
        // subscribed to this client's disconnect topic. The session is disconnected after the
        // notice is sent.
        ClientSession clientSession = XLinkLocalClientManager.getInstance().get(clientAddress);
        if (clientSession != null) {
            FlagPacket payload = new FlagPacket();
            payload.flags = reason;
            // The client id is filled into the topic template by
            // ProtocolConstant.buildClientTopic. The payload is a FlagPacket whose flags hold the
            // reason, encoded by SingleBytePacketCodec.
            String topic = ProtocolConstant.buildClientTopic(
                    "$xlink/device/{client_id}/disconnect", clientSession.getClientId());
            byte[] data = SingleBytePacketCodec.encode(payload);
            publish(topic, data, MQTTQoS.AT_LEAST_ONCE.ordinal(), false);
            clientSession.handleDisconnect();
        }
    }

    /**
     * With isContainGateway false, sessions for which matchesAddress(gateway address) is true are
     * kept, and every other one is disconnected and removed. If no gateway or gateway address is
     * known, all sessions go, as with true. Example: sessions G at the gateway address and C,
     * called with false, removes only C.
     */
    public void disconnectAllClient(boolean isContainGateway) {
        final int clientsSize = XLinkLocalClientManager.getInstance().size();
        if (clientsSize > 0) {
            GatewayAddress gatewayAddress = null;
            if (!isContainGateway) {
                Gateway gateway = XLinkLocalMqttBroker.getInstance().getGateway();
                if (gateway != null && gateway.getParameters() != null) {
                    gatewayAddress = gateway.getParameters().getGatewayAddress();
                }
            }

            if (gatewayAddress != null) {
                final GatewayAddress finalGatewayAddress = gatewayAddress;
                XLinkLocalClientManager.getInstance().traverseIteratorAllMap(new TraversalIteratorAction<String, ClientSession>() {
                    @Override
                    public boolean doAction(@NotNull Iterator<Map.Entry<String, ClientSession>> iterator, @NotNull String key, @NotNull ClientSession entry) {
                        if (!entry.matchesAddress(finalGatewayAddress)) {
                            entry.handleDisconnect();
                            // Removal goes through the iterator handed in rather than removeByKey,
                            // because the traversal is still running.
                            iterator.remove();
                        }
                        return false;
                    }
                });
            } else {
                XLinkLocalClientManager.getInstance().traverseAllMap(new TraversalAction<String, ClientSession>() {
                    @Override
                    public boolean doAction(@NotNull String key, ClientSession entry) {
                        entry.handleDisconnect();
                        return false;
                    }
                });
                // The manager is cleared after the traversal finishes, not inside it.
                XLinkLocalClientManager.getInstance().clear();
            }
        }
    }

    public void removeClientListener(ClientConnectionListener listener) {
        synchronized (mBrokerClientListeners) {
            mBrokerClientListeners.remove(listener);
        }
    }

    public Gateway getGateway() {
        return mGateway;
    }

    public List<ClientSession> getConnectedClients() {
        // The values are copied into a new list, so callers can hold it while sessions come and
        // go.
        return new ArrayList<>(XLinkLocalClientManager.getInstance().getValues());
    }

    public boolean isClientConnected(String clientAddress) {
        ClientSession clientSession = XLinkLocalClientManager.getInstance().get(clientAddress);
        // A stored session can still report itself not connected, so both checks are needed.
        return clientSession != null && clientSession.isConnected();
    }

    @Nullable
    public String getClientId(String clientAddress) {
        ClientSession clientSession = XLinkLocalClientManager.getInstance().get(clientAddress);
        return (clientSession != null) ? clientSession.getClientId() : null;
    }

    @Nullable
    public String getClientAddrByClientId(final String clientId) {
        //从在线客户列表中获取客户端地址
        return XLinkLocalClientManager.getInstance().filterFirstKeyByValue(new Filterable<ClientSession>() {
            @Override
            public boolean isMatch(ClientSession clientSession) {
                return StringUtil.equals(clientSession.getClientId(), clientId);
            }
        });
    }

    /**
     * 订阅该主题
     */
    public void doLocalSubscribe(String address, String topicName) {
        if (StringUtil.isEmpty(address) || StringUtil.isEmpty(topicName)) return;
        //不处理不在连接中的客户端
        if (!XLinkLocalClientManager.getInstance().containsKey(address)) {
            XLog.w(TAG, "localSubscribe for null client : mAddress=" + address);
            return;
        }

        // Because the address must already be a manager key, subscriptions are recorded only for
        // connected clients. The set keeps one entry per address.
        synchronized (mTopicMapClient) {
            Collection<String> clients = mTopicMapClient.get(topicName);
            if (clients == null) {
                clients = new HashSet<>();
                mTopicMapClient.put(topicName, clients);
            }
            XLog.d(TAG, "[subscribed topic] " + address + "/" + topicName);
            clients.add(address);
        }
    }
    public void doLocalUnsubscribe(String address, String topicName) {
        if (StringUtil.isEmpty(address) || StringUtil.isEmpty(topicName)) return;
        if (!XLinkLocalClientManager.getInstance().containsKey(address)) {
            XLog.w(TAG, "localUnsubscribe for null client : mAddress=" + address);
            return;
        }

        synchronized (mTopicMapClient) {
            Collection<String> clients = mTopicMapClient.get(topicName);
            if (clients == null) {
                return;
            }
            clients.remove(address);
            // An emptied topic entry is removed, so later publishes find no subscribers for it.
            if (clients.size() <= 0) {
                mTopicMapClient.remove(topicName);
            }
            XLog.d(TAG, "[unsubscribed topic] " + address + "/" + topicName);
        }
    }
}
