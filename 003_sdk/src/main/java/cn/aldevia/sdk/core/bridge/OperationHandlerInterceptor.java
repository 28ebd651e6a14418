/*
 * Declares the request-type codes that an operation handler can receive, and the callback that
 * receives a request together with a response to fill in.
 */
package cn.aldevia.sdk.core.bridge;

import cn.aldevia.sdk.core.CoreInterceptor;

import org.jetbrains.annotations.NotNull;

/**
 * SDK 操作请求 拦截器，处理XLink Device与 外部的请求事件
 */
public interface OperationHandlerInterceptor extends CoreInterceptor {
    /**
     * Codes run from 1 to 16 without gaps. XLinkOperationHandlerAdapter names exactly these, and
     * it turns any other value into an unsupported-operation error before this interceptor is
     * called.
     */
    int REQUEST_TYPE_GET_CLIENT_INFO = 1;
    int REQUEST_TYPE_PAIR_DEVICE = 2;
    int REQUEST_TYPE_UNPAIR_DEVICE = 3;
    int REQUEST_TYPE_LOCAL_SET_DPS = 4;
    int REQUEST_TYPE_LOCAL_GET_DPS = 5;
    int REQUEST_TYPE_LOCAL_PROBE_DPS = 6;
    int REQUEST_TYPE_LOCAL_OPEN_SESSION = 7;
    int REQUEST_TYPE_LOCAL_CLOSE_SESSION = 8;
    int REQUEST_TYPE_LOCAL_GET_TICKET = 9;
    int REQUEST_TYPE_CLOUD_SET_DPS = 10;
    int REQUEST_TYPE_CLOUD_GET_DPS = 11;
    int REQUEST_TYPE_CLOUD_PROBE_DPS = 12;
    int REQUEST_TYPE_CLOUD_OPEN_SESSION = 13;
    int REQUEST_TYPE_CLOUD_CLOSE_SESSION = 14;
    int REQUEST_TYPE_CLOUD_GET_TICKET = 15;
    int REQUEST_TYPE_CLOUD_SUBSCRIBE_DEVICE = 16;

    /**
     * SDK外部操作请求转发，需要进行处理与回复Response。
     * 如果 response 不存在异常, 则会按通道执行
     * 否则会用Error返回错误给回调者。
     * @param requestType 请求类型
     * @param request 请求对象
     * @param response 回复对象
     * @return 是否由拦截内部进行处理
     */
    boolean handleOperationRequest(int requestType, @NotNull OperationRequest request, @NotNull OperationResponse response);
}
