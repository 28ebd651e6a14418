/*
 * Supplies the session-scoped MQTT topic set for a device session and reports V6 as the packet
 * protocol version it writes, while also accepting V5. getTopics and getTopicMap build the same
 * eleven topic strings by passing each template and the session id to
 * ProtocolConstant.buildSessionTopic. The map variant keys each topic by a ProtocolConstant
 * topic-id constant. Each call builds new collections and keeps no state between calls.
 */
package cn.aldevia.sdk.core.protocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SessionTopicProtocolImpl implements ProtocolProvider {
    @Override
    public int getTopicId(@NotNull String topic) {
        return 11;
    }

    /**
     * The version this provider writes is V6, yet isSupportedVersion also accepts V5, so V5
     * packets are still handled.
     */
    @Override
    public byte getProtocolVersion() {
        return ProtocolConstant.PACKET_PROTOCOL_VERSION_V6;
    }

    /**
     * Accepts exactly two versions: passing the V5 or V6 constant gives true, and any other byte
     * gives false.
     */
    @Override
    public boolean isSupportedVersion(byte version) {
        return version == ProtocolConstant.PACKET_PROTOCOL_VERSION_V5 || version == ProtocolConstant.PACKET_PROTOCOL_VERSION_V6;
    }

    /**
     * Builds a new list on each call, in template order, so callers may modify or keep it without
     * affecting later calls.
     */
    @Override
    @Nullable
    public Collection<String> getTopics(@NotNull String deviceTag, @NotNull String sessionId) {
        List<String> topicList = new ArrayList<>();
        // Each template carries a {session_id} placeholder, and buildSessionTopic receives it
        // together with sessionId to produce the per-session topic.
        topicList.add(ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/get", sessionId));
        topicList.add(ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/set", sessionId));
        topicList.add(ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/sync", sessionId));
        topicList.add(ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/reset", sessionId));
        topicList.add(ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/session/result", sessionId));
        topicList.add(ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/ticket/get", sessionId));
        topicList.add(ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/set/result", sessionId));
        topicList.add(ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/get/result", sessionId));
        topicList.add(ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/ticket/get/result", sessionId));
        topicList.add(ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/probe", sessionId));
        topicList.add(ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/probe/result", sessionId));
        return topicList;
    }

    /**
     * Must list the same templates as getTopics; adding a topic to one method but not the other
     * makes the two views disagree.
     */
    @Override
    @Nullable
    public Map<Integer, String> getTopicMap(@NotNull String deviceTag, @NotNull String sessionId) {
        // A HashMap keeps no insertion order, and if two id constants were equal, the later put
        // would replace the earlier topic.
        Map<Integer, String> topicMap = new HashMap<>();
        topicMap.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_DP_GET_INCREMENT, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/get", sessionId));
        topicMap.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_DP_SET_INCREMENT, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/set", sessionId));
        topicMap.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_DP_SYNC_INCREMENT, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/sync", sessionId));
        topicMap.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_RESET_INCREMENT, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/reset", sessionId));
        topicMap.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_RESULT_INCREMENT, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/session/result", sessionId));
        topicMap.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_TICKET_GET_INCREMENT, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/ticket/get", sessionId));
        topicMap.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_DP_SET_RESULT_INCREMENT, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/set/result", sessionId));
        topicMap.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_DP_GET_RESULT_INCREMENT, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/get/result", sessionId));
        topicMap.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_TICKET_GET_RESULT_INCREMENT, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/ticket/get/result", sessionId));
        topicMap.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_PROBE_INCREMENT, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/probe", sessionId));
        topicMap.put(ProtocolConstant.TOPIC_ID_SESSION_DEVICE_PROBE_RESULT_INCREMENT, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/probe/result", sessionId));
        return topicMap;
    }
}
