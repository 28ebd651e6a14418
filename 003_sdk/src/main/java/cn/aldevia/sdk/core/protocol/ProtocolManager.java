/*
 * Process-wide ProtocolProvider that forwards each call to a delegate installed with setDelegate.
 * When no delegate is set it answers with fixed fallbacks: topic id 0, protocol version V6,
 * unsupported for every version, and null topic collections. The Holder class builds the single
 * instance on the first getInstance call, and JVM class initialization makes that creation happen
 * only once across threads.
 */
package cn.aldevia.sdk.core.protocol;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProtocolManager implements ProtocolProvider {

    public static ProtocolManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Null until setDelegate is called and again after clearDelegate; every method checks it
     * before forwarding.
     */
    private ProtocolProvider delegate;

    private ProtocolManager() {

    }

    private static final class Holder {
        private static final ProtocolManager INSTANCE = new ProtocolManager();
    }

    public void setDelegate(@NotNull ProtocolProvider delegate) {
        this.delegate = delegate;
    }

    public void clearDelegate() {
        this.delegate = null;
    }

    @Override
    public int getTopicId(@NotNull String topicName) {
        if(delegate != null) {
            return delegate.getTopicId(topicName);
        } else {
            return 0;
        }
    }

    @Override
    public byte getProtocolVersion() {
        if(delegate != null) {
            return delegate.getProtocolVersion();
        } else {
            return ProtocolConstant.PACKET_PROTOCOL_VERSION_V6;
        }
    }

    @Override
    public boolean isSupportedVersion(byte version) {
        if(delegate != null) {
            return delegate.isSupportedVersion(version);
        } else {
            // Without a delegate every version is reported unsupported, V6 included, even though
            // V6 is the fallback version above.
            return false;
        }
    }

    @Nullable
    @Override
    public Collection<String> getTopics(@NotNull String deviceTag, @NotNull String sessionId) {
        if(delegate != null) {
            return delegate.getTopics(deviceTag, sessionId);
        } else {
            // Returns null here, so callers must handle a null collection.
            return null;
        }
    }

    @Nullable
    @Override
    public Map<Integer, String> getTopicMap(@NotNull String deviceTag, @NotNull String sessionId) {
        if(delegate != null) {
            return delegate.getTopicMap(deviceTag, sessionId);
        } else {
            return null;
        }
    }
}
