/*
 * Contract that ProtocolManager forwards to: it looks up topic ids by name, reports and checks the
 * protocol version, and gives a topic collection and an id-to-name map for a device tag and
 * session id, both of which may be null.
 */
package cn.aldevia.sdk.core.protocol;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import cn.aldevia.sdk.core.CoreCallback;

public interface ProtocolProvider extends CoreCallback {


    int getTopicId(@NotNull String topicName);

    byte getProtocolVersion();

    boolean isSupportedVersion(byte version);

    @Nullable
    Collection<String> getTopics(@NotNull String deviceTag, @NotNull String sessionId);

    @Nullable
    Map<Integer, String> getTopicMap(@NotNull String deviceTag, @NotNull String sessionId);

}
