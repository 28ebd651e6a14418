/*
 * A CoreInterceptor hook over sessions keyed by device tag. It updates a session with a session id
 * and device public key, deletes it, generates it or reads it; every parameter and returned
 * session may be null.
 */
package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.core.CoreInterceptor;

import org.jetbrains.annotations.Nullable;

public interface SessionActionInterceptor extends CoreInterceptor {
    boolean updateSession(@Nullable String deviceTag, @Nullable String sessionId, @Nullable byte[] devSessionPubKey);
    boolean deleteSession(@Nullable String deviceTag);
    @Nullable
    SessionReadable generateSession(@Nullable String deviceTag);
    @Nullable
    SessionReadable getReadableSession(@Nullable String deviceTag);
}
