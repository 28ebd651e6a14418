/*
 * Holds one gateway client's state, identified by its address and tied to the
 * LocalMQTTBrokerConnection it arrived on. Publishes and disconnects go straight to that
 * connection. Topic and message-id operations look up the dispatcher's handler for the current
 * address on every call and delegate to it. When no such handler exists, each of those operations
 * does nothing or returns a fixed default: an empty list, false, -1 or null. Equality and hashing
 * use only the address's IP info string, so the client id and flags play no part.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.JsonBuilder;
import cn.aldevia.sdk.common.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPublish;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayAddress;
import org.jetbrains.annotations.NotNull;

public final class ClientSession {
    /**
     * Changing it through setAddress also changes equals and hashCode, so a session stored in a
     * hashed collection must be taken out before the change and put back after.
     */
    Address address;
    String clientId;
    /**
     * Only stored and read here; nothing in this class changes it by itself.
     */
    int retryCount;
    boolean connected;

    LocalMQTTBrokerConnection brokerConnection; // attached broker connection

    public ClientSession(@NotNull LocalMQTTBrokerConnection connection, @NotNull Address address) {
        brokerConnection = connection;
        this.address = address;
        connected = false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ClientSession)) return false;
        ClientSession other = (ClientSession) obj;
        // Compares IP info strings, not Address objects; matchesAddress instead uses the
        // GatewayAddress's own equals.
        String otherAddress = other.getAddress() != null ? other.getAddress().getIpAddressInfo() : null;
        String thisAddress = address != null ? address.getIpAddressInfo() : null;
        return StringUtil.equals(otherAddress, thisAddress);
    }

    @Override
    public int hashCode() {
        String address = this.address != null ? this.address.getIpAddressInfo() : null;
        // A null address or null IP info hashes to 0.
        return address != null ? address.hashCode() : 0;
    }

    private void cleanupHandler() {
        // Called from reset; when no handler is found there is nothing to clean up.
        org.eclipse.paho.mqttsn.gateway.core.a dispatcherHandler = getDispatcherHandler();
        if (dispatcherHandler != null) {
            dispatcherHandler.c();
        }
    }

    private org.eclipse.paho.mqttsn.gateway.core.a getDispatcherHandler() {
        // Both the connection and its dispatcher are checked, and the handler is looked up by the
        // current address each time, so no handler reference is cached.
        if (brokerConnection != null && brokerConnection.getDispatcher() != null) {
            org.eclipse.paho.mqttsn.gateway.core.d handler = brokerConnection.getDispatcher().getHandler(address);
            if (handler != null && handler instanceof org.eclipse.paho.mqttsn.gateway.core.a) {
                return (org.eclipse.paho.mqttsn.gateway.core.a) handler;
            }
        }
        return null;
    }

    boolean matchesAddress(@NotNull GatewayAddress address) {
        return address.equals(this.address);
    }

    boolean forwardPublish(@NotNull MqttPublish pub) {
        brokerConnection.sendToClient(pub);
        // Always returns true; any exception from sendToClient propagates to the caller instead.
        return true;
    }

    void handleDisconnect() {
        brokerConnection.scheduleDisconnect();
    }

    @NotNull
    Collection<String> getSubscribedTopics() {
        org.eclipse.paho.mqttsn.gateway.core.a dispatcherHandler = getDispatcherHandler();
        List<String> empty = Collections.emptyList();
        // Never returns null; the empty list is immutable, so callers must not add to it.
        return dispatcherHandler != null ? dispatcherHandler.a() : empty;
    }

    boolean isSubscribed(@NotNull String topic) {
        org.eclipse.paho.mqttsn.gateway.core.a dispatcherHandler = getDispatcherHandler();
        return dispatcherHandler != null && dispatcherHandler.a().contains(topic);
    }

    int nextMessageId(int topicId) {
        org.eclipse.paho.mqttsn.gateway.core.a dispatcherHandler = getDispatcherHandler();
        // Example: a topicId of 0 or -3 gives -1 without touching the handler; -1 also means no
        // handler was found.
        return dispatcherHandler != null && topicId > 0 ? dispatcherHandler.a(topicId) : -1;
    }

    Map.Entry<Integer, Integer> findMatchingEntry(int localId, Map<Integer, String> topicIdMap) {
        org.eclipse.paho.mqttsn.gateway.core.a dispatcherHandler = getDispatcherHandler();
        // Null means either no handler or no map to search.
        return dispatcherHandler != null && topicIdMap != null ? dispatcherHandler.a(localId, topicIdMap) : null;
    }

    void restoreTopicMap(Map<Integer, String> map) {
        org.eclipse.paho.mqttsn.gateway.core.a dispatcherHandler = getDispatcherHandler();
        // A null map or a missing handler makes this a silent no-op, as in restoreMessageIds and
        // removeSubscriptions.
        if (dispatcherHandler != null && map != null) dispatcherHandler.a(map);
    }

    void restoreMessageIds(Collection<Integer> messageIds) {
        org.eclipse.paho.mqttsn.gateway.core.a dispatcherHandler = getDispatcherHandler();
        if (dispatcherHandler != null && messageIds != null) dispatcherHandler.a(messageIds);
    }

    void removeSubscriptions(Collection<String> topicNames) {
        org.eclipse.paho.mqttsn.gateway.core.a dispatcherHandler = getDispatcherHandler();
        if (dispatcherHandler != null && topicNames != null) dispatcherHandler.b(topicNames);
    }

    /**
     * The connected flag is cleared before the handler cleanup runs.
     */
    void reset() {
        connected = false;
        cleanupHandler();
    }

    void markConnected() {
        connected = true;
    }

    boolean isConnected() {
        return connected;
    }

    void setAddress(Address address) {
        this.address = address;
    }

    void setClientId(String clientId) {
        this.clientId = clientId;
    }

    int getRetryCount() {
        return retryCount;
    }

    void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public Address getAddress() {
        return address;
    }

    public String getClientId() {
        return clientId;
    }

    @Override
    public String toString() {
        // Expects a non-null address; only address and clientId are shown, not the flags or the
        // retry count.
        return new JsonBuilder()
                .put("address", getAddress().getIpAddressInfo())
                .put("clientId", getClientId())
                .toString();
    }
}
