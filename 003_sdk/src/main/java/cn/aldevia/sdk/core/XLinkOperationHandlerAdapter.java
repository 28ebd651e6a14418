/*
 * Routes each operation request through one OperationHandlerInterceptor and then acts on the
 * response that the interceptor fills in. handleOperationRequest first names the request type. It
 * then builds a response that already carries an unsupported-operation error if the SDK is not
 * started or the type is unknown. The interceptor handles that response and may amend it. Finally
 * the adapter either submits the resulting task to XLinkCoreSDK or reports the error to the
 * request's listener. The request is recycled before the response is returned.
 */
package cn.aldevia.sdk.core;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.bridge.OperationHandlerInterceptor;
import cn.aldevia.sdk.core.bridge.OperationRequest;
import cn.aldevia.sdk.core.bridge.OperationResponse;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 模拟分发器，用于以 Java模拟 Intent 隐式传递，模拟跨进行传递
 */
public class XLinkOperationHandlerAdapter {
    private static final String LOG_TAG = "XLinkOperationHandlerAdapter";
    /**
     * Set once in the constructor; every request goes to this single interceptor.
     */
    private OperationHandlerInterceptor interceptor;

    public XLinkOperationHandlerAdapter(@NotNull OperationHandlerInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * 处理用户的操作请求，转发到所绑定的OperationHandlerInterceptor进行处理
     * @param requestType 请求的类型
     * @param request 请求的对象
     * @return 返回这个请求的处理结果
     */
    @NotNull
    public OperationResponse handleOperationRequest(int requestType, @NotNull OperationRequest request) {
        String requestTypeName = getRequestTypeName(requestType);
        XLog.d(LOG_TAG, null, new Object[]{requestTypeName, " for ", request.toString()});
        // The interceptor is called even when this response already holds an error: for example,
        // requestType 17 has no name and so yields ERROR_OPERATION_NOT_SUPPORTED. Because task and
        // exception are public fields, the interceptor can change them.
        OperationResponse response = checkOperationSupported(requestTypeName == null);
        boolean isHandler = interceptor.handleOperationRequest(requestType, request, response);
        if (!response.hasException()) {  //说明无错误
            // A task runs only when the response is error-free, the interceptor supplied a task,
            // and the request was not flagged with setRequestNotExecute(true).
            if (response.task != null && !request.isRequestNotExecute) {
                XLinkCoreSDK.getInstance().submitTask(response.task, false);
            }
        } else {    //提交不可执行错误的处理
            // A true return from the interceptor counts as having dealt with the error, so the
            // listener is told only when it returns false and a listener is set.
            if (!isHandler && request.getTaskListener() != null) {
                request.getTaskListener().onError(null, response.exception);
            }
        }
        // recycle() may clear the request's fields and return it to the pool, so neither this
        // method nor its caller should read the request afterwards.
        request.recycle();
        return response;
    }

    /**
     * 进行是否支持该Operation进行检测
     * @param isNotSupported 是否不支持
     * @return 返回一个检测到是否支持该操作的Response
     */
    @NotNull
    private OperationResponse checkOperationSupported(boolean isNotSupported) {
        // An error-free response needs both conditions: the SDK must be started, and the type must
        // have a name in getRequestTypeName.
        if (XLinkCoreSDK.getInstance().isStarted() && !isNotSupported) {
            return OperationResponse.obtain();
        } else {
            return OperationResponse.obtain(null, new XLinkCoreException("check operation not supported response", XLinkErrorCodes.ERROR_OPERATION_NOT_SUPPORTED));
        }
    }

    /**
     * 返回请求类型的描述
     * @param requestType 请求类型
     * @return 返回请求类型的具体命名
     */
    @Nullable
    private String getRequestTypeName(int requestType) {
        // Only the sixteen codes declared in OperationHandlerInterceptor get names; a null result
        // is what marks a type as unsupported.
        switch (requestType) {
            case OperationHandlerInterceptor.REQUEST_TYPE_GET_CLIENT_INFO:
                return "REQUEST_TYPE_GET_CLIENT_INFO";
            case OperationHandlerInterceptor.REQUEST_TYPE_PAIR_DEVICE:
                return "REQUEST_TYPE_PAIR_DEVICE";
            case OperationHandlerInterceptor.REQUEST_TYPE_UNPAIR_DEVICE:
                return "REQUEST_TYPE_UNPAIR_DEVICE";
            case OperationHandlerInterceptor.REQUEST_TYPE_LOCAL_SET_DPS:
                return "REQUEST_TYPE_LOCAL_SET_DPS";
            case OperationHandlerInterceptor.REQUEST_TYPE_LOCAL_GET_DPS:
                return "REQUEST_TYPE_LOCAL_GET_DPS";
            case OperationHandlerInterceptor.REQUEST_TYPE_LOCAL_PROBE_DPS:
                return "REQUEST_TYPE_LOCAL_PROBE_DPS";
            case OperationHandlerInterceptor.REQUEST_TYPE_LOCAL_OPEN_SESSION:
                return "REQUEST_TYPE_LOCAL_OPEN_SESSION";
            case OperationHandlerInterceptor.REQUEST_TYPE_LOCAL_CLOSE_SESSION:
                return "REQUEST_TYPE_LOCAL_CLOSE_SESSION";
            case OperationHandlerInterceptor.REQUEST_TYPE_LOCAL_GET_TICKET:
                return "REQUEST_TYPE_LOCAL_GET_TICKET";
            case OperationHandlerInterceptor.REQUEST_TYPE_CLOUD_SET_DPS:
                return "REQUEST_TYPE_CLOUD_SET_DPS";
            case OperationHandlerInterceptor.REQUEST_TYPE_CLOUD_GET_DPS:
                return "REQUEST_TYPE_CLOUD_GET_DPS";
            case OperationHandlerInterceptor.REQUEST_TYPE_CLOUD_PROBE_DPS:
                return "REQUEST_TYPE_CLOUD_PROBE_DPS";
            case OperationHandlerInterceptor.REQUEST_TYPE_CLOUD_OPEN_SESSION:
                return "REQUEST_TYPE_CLOUD_OPEN_SESSION";
            case OperationHandlerInterceptor.REQUEST_TYPE_CLOUD_CLOSE_SESSION:
                return "REQUEST_TYPE_CLOUD_CLOSE_SESSION";
            case OperationHandlerInterceptor.REQUEST_TYPE_CLOUD_GET_TICKET:
                return "REQUEST_TYPE_CLOUD_GET_TICKET";
            case OperationHandlerInterceptor.REQUEST_TYPE_CLOUD_SUBSCRIBE_DEVICE:
                return "REQUEST_TYPE_CLOUD_SUBSCRIBE_DEVICE";
            default:
                return null;
        }
    }

}
