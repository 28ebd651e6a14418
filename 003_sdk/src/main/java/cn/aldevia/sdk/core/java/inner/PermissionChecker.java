package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.core.CoreCallback;

import org.jetbrains.annotations.Nullable;

public interface PermissionChecker extends CoreCallback {

    boolean isAllowed(String deviceKey, String sessionId);

    /**
     * May return null when no name is known for the session id.
     */
    @Nullable
    String resolveName(String sessionId);

}
