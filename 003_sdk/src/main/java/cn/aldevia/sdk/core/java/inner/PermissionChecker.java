package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.core.CoreCallback;

import org.jetbrains.annotations.Nullable;

public interface PermissionChecker extends CoreCallback {

    boolean isAllowed(String deviceTag, String clientAddress);

    /**
     * May return null when no name is known for the device tag.
     */
    @Nullable
    String resolveName(String deviceTag);

}
