/*
 * Base task for one REST call, run under the retry logic of BackoffRetryTask. execute validates
 * parameters, runs the processBeforeHttpCall hook, takes the call from provideApiCall and enqueues
 * it. The callback turns a non-null response into setResult unless interruptApiResult takes it
 * over, and turns a null response, a failure or a cancel into an error. onRetry sorts errors by
 * code into retryable and final ones before deferring to the parent.
 */
package cn.aldevia.sdk.v5.module.http;

import cn.aldevia.sdk.common.JsonBuilder;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.common.http.HttpException;
import cn.aldevia.sdk.common.http.HttpRunnable;
import cn.aldevia.sdk.common.http.SimpleHttpCallback;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.task.BackoffRetryTask;
import cn.aldevia.sdk.task.Task;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XLinkHttpRequestTask<T> extends BackoffRetryTask<T> {
    private static final String TAG = "XLinkHttpRequestTask";
    private HttpRunnable<T> httpCall;

    protected XLinkHttpRequestTask(Builder builder) {
        super(builder);
    }

    @Override
    public void execute() throws Exception {
        XLinkCoreException exception = checkIsInvalidRequestParams();
        // A parameter error ends the task before any call is made; PARAMS_NOT_EXIST and
        // PARAMS_INVALID are among the codes onRetry never retries.
        if (exception != null) {
            XLog.d(getTaskName(), "request invalid:" + exception.toString());
            setError(exception);
            return;
        }
        processBeforeHttpCall();
        httpCall = provideApiCall();
        httpCall.enqueue(new SimpleHttpCallback<T>() {
            @Override
            public void onSuccess(T result) {
                // A success with no body becomes an error rather than a null result.
                if (result != null) {
                    XLog.d(getTaskName(), "api result: " + printResult(result));
                    if (!interruptApiResult(result)) {
                        setResult(result);
                    }
                } else {
                    setError(new HttpException("result is null"));
                }
            }

            @Override
            public void onError(int statusCode, Throwable error) {
                XLinkCoreException errorCause;
                if (error != null) {
                    errorCause = XLinkErrorCodeHelper.wrapXLinkCoreException(error);
                } else {
                    // Used when the failure callback passes no throwable, so the task still ends
                    // with a coded error.
                    errorCause = new XLinkCoreException("none api exception", XLinkErrorCodes.ERROR_API_UNKNOWN);
                }
                setError(errorCause);
            }

            @Override
            public void onCancel(HttpRunnable<T> httpRunnable) {
                setError(new XLinkCoreException("cancel http request", XLinkErrorCodes.TASK_CANCELED));
            }
        });
    }

    @Override
    public void onStop(Task<T> task, Task.Result<T> result) {
        // Only a call that has not yet executed is cancelled and cleared here.
        if (httpCall != null && !httpCall.isExecuted()) {
            XLog.d(TAG, "http request task isExecuted=" + httpCall.isExecuted());
            httpCall.cancel();
            httpCall = null;
        }
        super.onStop(task, result);
    }

    @Override
    public boolean onRetry(Task.Result<T> result) {
        // A task that already holds a result is never retried.
        if (result.result != null) {
            return false;
        }
        if (result.error != null) {
            int errorCode = XLinkErrorCodeHelper.getErrorCodeFromException(result.error);
            switch (errorCode) {
                // A socket timeout is always retried, without consulting the parent.
                case XLinkErrorCodes.ERROR_SOCKET_TIMEOUT:
                    return true;
                case XLinkErrorCodes.TASK_TIMEOUT:
                case XLinkErrorCodes.TASK_CANCELED:
                case XLinkErrorCodes.ERROR_UNKNOWN:
                case XLinkErrorCodes.ERROR_OTHER_EXCEPTION:
                case XLinkErrorCodes.ERROR_NETWORK_EXCEPTION:
                case XLinkErrorCodes.PARAMS_INVALID:
                case XLinkErrorCodes.PARAMS_NOT_EXIST:
                    return false;
                default:
                    // Unlisted codes are retried only if their error type is known, and then only
                    // when the parent's onRetry agrees.
                    int errorType = XLinkErrorCodeHelper.getErrorTypeFromCode(errorCode);
                    if (errorType == XLinkErrorCodeHelper.ERROR_TYPE_UNKNOWN) {
                        return false;
                    }
                    break;
            }
        }
        return super.onRetry(result);
    }

    @Override
    public void setError(Throwable error) {
        // Every error, from the parameter check or from the HTTP callback, passes through
        // wrapXLinkCoreException before reaching the parent.
        super.setError(XLinkErrorCodeHelper.wrapXLinkCoreException(error));
    }

    @Nullable
    protected HttpRunnable<T> getHttpCall() {
        return httpCall;
    }

    protected void processBeforeHttpCall() {

    }

    /**
     * 已直接setResult和setError，不需要在setResult(result)
     *
     * @param result 请求结果
     * @return 是否需要拦截结果
     */
    protected boolean interruptApiResult(@NotNull T result) {
        return false;
    }

    @NotNull
    protected String printResult(@NotNull T result) {
        return JsonBuilder.toJson(result).toString();
    }

    /**
     * @return 请求参数无效
     */
    @Nullable
    protected XLinkCoreException checkIsInvalidRequestParams() {
        return null;
    }

    @NotNull
    protected abstract HttpRunnable<T> provideApiCall();

    public static abstract class Builder<T extends XLinkHttpRequestTask<V>, B extends Builder, V> extends BackoffRetryTask.Builder<T, B, V> {
        protected Builder() {
            // Default timeout for every HTTP task; subclass builders may replace it in their own
            // constructors, as the authorize builder does with 30000.
            setTimeout(15000);
        }
    }
}
