/*
 * A CoreInterceptor hook that decides whether a device client should disconnect and may rewrite a
 * device tag, possibly returning null.
 */
package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.core.CoreInterceptor;

import org.jetbrains.annotations.Nullable;

public interface DeviceClientInterceptor extends CoreInterceptor {
    boolean isClientShouldDisconnect(String devTag, String addrInfo);
    // 可修改deviceTag形成新的tag, 默认返回原deviceTag
    @Nullable
    String interceptDeviceTag(String devTag);
}
