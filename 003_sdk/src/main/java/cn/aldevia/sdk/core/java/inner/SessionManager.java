package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.core.CoreCallback;

import org.jetbrains.annotations.Nullable;

/**
 * Session store keyed by client identity. Every argument may be null.
 */
public interface SessionManager extends CoreCallback {
    boolean setupSession(@Nullable String clientIdentity, @Nullable String sessionId, @Nullable byte[] sessionSecretKey);

    boolean removeSession(@Nullable String identity);

    @Nullable
    SessionReadable getOrCreateSession(@Nullable String clientIdentity);

    @Nullable
    SessionReadable getSession(@Nullable String clientIdentity);
}
