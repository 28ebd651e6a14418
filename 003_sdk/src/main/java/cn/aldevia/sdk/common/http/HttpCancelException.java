package cn.aldevia.sdk.common.http;

/**
 * A request that was cancelled.
 */
public class HttpCancelException extends HttpException {

    public HttpCancelException(String message) {
        super(message);
    }
}
