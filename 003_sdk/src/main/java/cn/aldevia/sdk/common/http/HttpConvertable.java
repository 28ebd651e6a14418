package cn.aldevia.sdk.common.http;

/**
 * Turns the text of a successful response into its body.
 */
public interface HttpConvertable<T> {

    T onResponseConvert(HttpRunnable<T> httpRun, HttpResponse<T> response, String result);
}
