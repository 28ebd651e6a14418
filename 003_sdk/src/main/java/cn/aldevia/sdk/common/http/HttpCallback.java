package cn.aldevia.sdk.common.http;

/**
 * The outcome of an enqueued request: success for a 2xx reply, error for any other reply or a
 * failure, cancel when it was cancelled.
 */
public interface HttpCallback<T> {

    void onSuccess(HttpRunnable<T> runnable, HttpResponse<T> response);

    void onError(HttpRunnable<T> runnable, HttpResponse<T> response, Throwable throwable);

    void onCancel(HttpRunnable<T> runnable, HttpRequest request);
}
