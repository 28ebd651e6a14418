package cn.aldevia.sdk.common.http;

/**
 * One request that runs once, in the background, when enqueued.
 */
public interface HttpRunnable<T> {

    HttpRunnable<T> setResponseConverter(HttpConvertable<T> converter);

    boolean isExecuted();

    void cancel();

    void enqueue(HttpCallback<T> callback);
}
