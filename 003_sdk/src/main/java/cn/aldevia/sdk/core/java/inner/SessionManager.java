package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.core.CoreCallback;

import org.jetbrains.annotations.Nullable;

/**
 * Session store keyed by device tag. Every argument may be null.
 */
public interface SessionManager extends CoreCallback {
    boolean setupSession(@Nullable String deviceTag, @Nullable String sessionId, @Nullable byte[] devPublicKey);

    boolean removeSession(@Nullable String deviceTag);

    @Nullable
    SessionReadable getOrCreateSession(@Nullable String deviceTag);

    @Nullable
    SessionReadable getSession(@Nullable String deviceTag);
}
