/*
 * Runs one Retrofit call as a task with backoff retry. execute() asks the subclass for a call and
 * enqueues it. The callback either passes the body to handleResponse and then setResult, or sets
 * the parsed server error with setError. onStop cancels a pending call. onRetry stops for null
 * pointer, server and interrupt errors, and for a successful request. It leaves every other case
 * to BackoffRetryTask.
 */
package cn.aldevia.sdk.v5.module.http;

import cn.aldevia.restful.XLinkRestfulError;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.task.BackoffRetryTask;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.exception.InterruptTaskException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class XLinkHttpTask<T> extends BackoffRetryTask<T> {

    /**
     * Written in the enqueue callback and read by onRetry and isRequestSuccessful, which may run
     * on another thread, so it is volatile.
     */
    private volatile boolean requestSuccess = false;

    private Call<T> call;

    protected XLinkHttpTask(Builder builder) {
        super(builder);
    }

    public void execute() {
        // A subclass that cannot build a call returns null. The task then starts nothing and must
        // record its own outcome, for example with setError.
        call = createCall();

        if (call == null) {
            return;
        }
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // If the task already has a result, a late response is logged and dropped rather
                // than replacing it.
                if (getResult() != null) {
                    XLog.w("XLinkHttpTask", "result is not null when get response:" + response.code());
                    return;
                }
                requestSuccess = response.isSuccessful();
                if(!requestSuccess) {
                    // A non-2xx response becomes the parsed error, and onRetry treats it as final.
                    // For example, a 500 is not retried.
                    XLinkRestfulError.ErrorWrapper.Error error = XLinkRestfulError.parseError(response);
                    setError(error);
                } else {
                    T body = response.body();
                    // handleResponse sees the body before setResult completes the task. The body
                    // can be null for an empty response.
                    handleResponse(body);
                    setResult(body);
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // Cancelling from onStop also reports a failure; skipping it keeps a cancel from
                // being recorded as an error.
                if (!call.isCanceled()) {
                    setError(t);
                }
            }
        });
    }

    @Override
    public void onStop(Task<T> task, Result<T> result) {
        if (call != null && !call.isCanceled()) {
            call.cancel();
            call = null;
        }
        super.onStop(task, result);
    }

    @Override
    public boolean onRetry(Result<T> result) {
        // For example, an IOException from onFailure reaches super and may be retried, while a
        // parsed server Error stops at once.
        if(result.error != null) {
            if(result.error instanceof NullPointerException) {
                return false;
            }
            if(result.error instanceof XLinkRestfulError.ErrorWrapper.Error) {
                return false;
            }
            if(result.error instanceof InterruptTaskException) {
                return false;
            }
        } else if(isRequestSuccessful()) {
            return false;
        }
        return super.onRetry(result);
    }

    protected abstract Call<T> createCall();

    protected abstract void handleResponse(T result);

    public boolean isRequestSuccessful() {
        return requestSuccess;
    }

    public Call<T> getHttpCall() {
        return call;
    }

    public static abstract class Builder<T extends XLinkHttpTask<V>, B extends Builder, V> extends BackoffRetryTask.Builder<T, B, V> {

        protected Builder() {

        }

    }
}
