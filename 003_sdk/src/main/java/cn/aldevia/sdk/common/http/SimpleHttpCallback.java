package cn.aldevia.sdk.common.http;

/**
 * A callback that takes the body on success, and the status code (0 when there was no reply) and
 * error on failure. Override only what is needed: onSuccess(T) hands the body to
 * onHttpSuccess(T).
 */
public abstract class SimpleHttpCallback<T> implements HttpCallback<T> {

    @Override
    public void onSuccess(HttpRunnable<T> runnable, HttpResponse<T> response) {
        onSuccess(response.getBody());
    }

    @Override
    public void onError(HttpRunnable<T> runnable, HttpResponse<T> response, Throwable throwable) {
        onError(response.getCode(), throwable);
    }

    @Override
    public void onCancel(HttpRunnable<T> runnable, HttpRequest request) {
        onCancel(runnable);
    }

    public void onSuccess(T result) {
        onHttpSuccess(result);
    }

    public void onHttpSuccess(T result) {
    }

    public void onError(int httpCode, Throwable throwable) {
    }

    public void onCancel(HttpRunnable<T> runnable) {
    }
}
