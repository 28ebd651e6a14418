/*
 * Contract for a source of error-code names and descriptions; XLinkErrorCodeHelper asks each
 * registered interceptor in turn.
 */
package cn.aldevia.sdk.core.error;

import cn.aldevia.sdk.core.CoreCallback;

import org.jetbrains.annotations.Nullable;

public interface ErrorCodeInterceptor extends CoreCallback {
    /**
     * 返回错误信息描述
     */
    @Nullable
    XLinkErrorDesc getErrorDesc(int errorCode);

    /**
     * 是否有这条错误码
     */
    boolean containsErrorCode(int errorCode);
}
