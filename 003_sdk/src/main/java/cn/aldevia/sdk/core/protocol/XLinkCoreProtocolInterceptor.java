/*
 * Supplies the fixed protocol tables for the core SDK: cloud topic patterns, maps from topic id to
 * topic pattern for each topic type, the starting topic id for each type, and the accepted and
 * default packet versions. Instance initializer blocks fill every table when the object is built,
 * and the getters return those same collections rather than copies. Topic types arrive as strings
 * and are matched by exact text. The session start id is the only value not fixed here; it is
 * fetched from the local broker.
 */
package cn.aldevia.sdk.core.protocol;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceManager;
import cn.aldevia.sdk.core.java.mqtt.XLinkLocalMqttBroker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @hide
 */
public class XLinkCoreProtocolInterceptor implements ProtocolInterceptor {

    private static final String TAG = "XLinkCoreProtocolInterceptor";

    /**
     * Holds session topics keyed by id increment, and is shared by getPresubscribedFixTopics for
     * the session type and by getPresubscribedSessionTopicsRanges; keys must stay distinct, since
     * HashMap.put silently replaces an earlier pattern with the same key.
     */
    private final Map<Integer, String> sessionTopics = new HashMap<>();
    {
        sessionTopics.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_DP_SET_INCREMENT, "$xlink/device/{session_id}/datapoint/set");
        sessionTopics.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_DP_GET_INCREMENT, "$xlink/device/{session_id}/datapoint/get");
        sessionTopics.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_DP_SYNC_INCREMENT, "$xlink/device/{session_id}/datapoint/sync");
        sessionTopics.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_RESET_INCREMENT, "$xlink/device/{session_id}/reset");
        sessionTopics.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_RESULT_INCREMENT, "$xlink/device/{session_id}/session/result");
        sessionTopics.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_TICKET_GET_INCREMENT, "$xlink/device/{session_id}/ticket/get");
        sessionTopics.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_DP_SET_RESULT_INCREMENT, "$xlink/device/{session_id}/datapoint/set/result");
        sessionTopics.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_DP_GET_RESULT_INCREMENT, "$xlink/device/{session_id}/datapoint/get/result");
        sessionTopics.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_TICKET_GET_RESULT_INCREMENT, "$xlink/device/{session_id}/ticket/get/result");
        sessionTopics.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_PROBE_INCREMENT, "$xlink/device/{session_id}/probe");
        sessionTopics.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_PROBE_RESULT_INCREMENT, "$xlink/device/{session_id}/probe/result");
        sessionTopics.put(12, "$xlink/device/{session_id}/app/event");
        sessionTopics.put(13, "$xlink/device/{session_id}/device/event");
    }

    /**
     * Client topics use negative keys, as do the info and pairing maps below; no key appears in
     * more than one of these three maps.
     */
    private final Map<Integer, String> cloudClientTopics = new HashMap<>();
    {
        cloudClientTopics.put(-3, "$xlink/device/{client_id}/pairing/handshake");
        cloudClientTopics.put(-7, "$xlink/device/{client_id}/disconnect");
        cloudClientTopics.put(-8, "$xlink/device/{client_id}/session/handshake");
        cloudClientTopics.put(-127, "$xlink/device/{client_id}/production/test");
        cloudClientTopics.put(-4, "$xlink/device/{client_id}/pairing/handshake/result");
        cloudClientTopics.put(-9, "$xlink/device/{client_id}/session/handshake/result");
    }

    private final Map<Integer, String> clientInfoTopics = new HashMap<>();
    {
        clientInfoTopics.put(-1, "$xlink/device/{client_id}/info/get");
        clientInfoTopics.put(-2, "$xlink/device/{client_id}/info/get/result");
    }

    private final Map<Integer, String> pairingTopics = new HashMap<>();
    {
        pairingTopics.put(-5, "$xlink/device/{pairing_session_id}/pairing");
        pairingTopics.put(-6, "$xlink/device/{pairing_session_id}/pairing/result");
    }

    /**
     * Each cloud pattern ends in the {device_id} placeholder, which this class returns unfilled.
     */
    private final Set<String> cloudTopics = new HashSet<>();
    {
        cloudTopics.add("$6/{device_id}");
        cloudTopics.add("$8/{device_id}");
        cloudTopics.add("$a/{device_id}");
        cloudTopics.add("$l/{device_id}");
        cloudTopics.add("$m/{device_id}");
        cloudTopics.add("$y/{device_id}");
    }

    public XLinkCoreProtocolInterceptor() {
    }

    @NotNull
    @Override
    public Set<String> getPresubscribedCloudTopics() {
        // Returns the field itself, so a caller that adds or removes entries changes what every
        // later call returns.
        return cloudTopics;
    }

    @Override
    public int getInitTopicId(@NotNull String topicType, @Nullable String devTag, int incrementCount) {
        // Starts at -1, so an unlisted topic type, or a session request without a tag, yields the
        // invalid id.
        int topic = -1;
        // A switch on a String calls hashCode, so a null topicType throws NullPointerException
        // instead of falling through.
        switch (topicType) {
            case "TOPIC_TYPE_PAIRING":
            case "TOPIC_TYPE_CLIENT":
            case "TOPIC_TYPE_CLIENT_INFO":
                // The pairing, client and client-info types share one fixed start value, whatever
                // devTag and incrementCount are.
                topic = 64535;
                break;
            case "TOPIC_TYPE_SESSION":
                if (devTag == null) {
                    topic = -1;
                } else {
                    // The tag is first resolved to a client address, and the broker derives the
                    // session start id from that address and incrementCount.
                    topic = XLinkLocalMqttBroker.getInstance().getInitTopicId(XLinkCoreDeviceManager.getInstance().getClientAddrByTag(devTag), incrementCount);
                }
                break;
        }
        return topic;
    }

    @NotNull
    @Override
    public Map<Integer, String> getPresubscribedFixTopics(@NotNull String topicType) {
        Map<Integer, String> topics;
        switch (topicType) {
            case "TOPIC_TYPE_CLIENT":
                topics = cloudClientTopics;
                break;
            case "TOPIC_TYPE_SESSION":
                topics = sessionTopics;
                break;
            case "TOPIC_TYPE_PAIRING":
                topics = pairingTopics;
                break;
            case "TOPIC_TYPE_CLIENT_INFO":
                topics = clientInfoTopics;
                break;
            default:
                // An unknown type gets an immutable empty map, so adding to it throws
                // UnsupportedOperationException.
                topics = Collections.emptyMap();
                break;
        }
        return topics;
    }

    @NotNull
    @Override
    public List<Map.Entry<Byte, Map<Integer, String>>> getPresubscribedSessionTopicsRanges(@NotNull String devTag) {
        List<Map.Entry<Byte, Map<Integer, String>>> list = new ArrayList<>();
        // devTag is not consulted: every call returns a new one-element list that pairs byte 1
        // with the shared session map.
        list.add(new AbstractMap.SimpleEntry<Byte, Map<Integer, String>>((byte) 1, sessionTopics));
        return list;
    }

    @Override
    public boolean isSupportedProtocolVersion(byte version) {
        // Accepts exactly two versions, and getProtocolVersion returns one of them, so packets
        // stamped with the default always pass this check.
        return version == ProtocolConstant.PACKET_PROTOCOL_VERSION_V5 || version == ProtocolConstant.PACKET_PROTOCOL_VERSION_V6;
    }

    @Override
    public byte getProtocolVersion() {
        return ProtocolConstant.PACKET_PROTOCOL_VERSION_V6; // use protocol v6 default
    }
}
