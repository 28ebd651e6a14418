package cn.aldevia.sdk.core.protocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supplies the per-session device topics; ProtocolConstant.buildSessionTopic fills each pattern's
 * {session_id} placeholder with the given session id.
 */
public class SessionTopicProtocolImpl implements ProtocolProvider {
    @Override
    public int getTopicId(@NotNull String topic) {
        // The topic argument is not consulted, so every topic yields 11, the highest key used in
        // getTopicMap.
        return 11;
    }

    @Override
    public byte getProtocolVersion() {
        return 6;
    }

    @Override
    public boolean isSupportedVersion(byte version) {
        // Accepts version 5 as well as the current version 6 returned by getProtocolVersion.
        return version == 5 || version == 6;
    }

    @Override
    @Nullable
    public Collection<String> getTopics(@NotNull String deviceTag, @NotNull String sessionId) {
        // Builds a new mutable list of the eleven session topics on every call. The shown code
        // never returns null.
        List<String> topicList = new ArrayList<>();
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

    @Override
    @Nullable
    public Map<Integer, String> getTopicMap(@NotNull String deviceTag, @NotNull String sessionId) {
        // Same eleven patterns as getTopics, keyed 1 to 11. The keys do not follow the list order,
        // so a position in getTopics is not a key here.
        Map<Integer, String> topicMap = new HashMap<>();
        topicMap.put(4, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/get", sessionId));
        topicMap.put(3, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/set", sessionId));
        topicMap.put(2, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/sync", sessionId));
        topicMap.put(1, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/reset", sessionId));
        topicMap.put(6, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/session/result", sessionId));
        topicMap.put(5, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/ticket/get", sessionId));
        topicMap.put(7, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/set/result", sessionId));
        topicMap.put(8, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/get/result", sessionId));
        topicMap.put(9, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/ticket/get/result", sessionId));
        topicMap.put(10, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/probe", sessionId));
        topicMap.put(11, ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/probe/result", sessionId));
        return topicMap;
    }
}
