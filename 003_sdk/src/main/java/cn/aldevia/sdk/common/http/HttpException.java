package cn.aldevia.sdk.common.http;

/**
 * A failed request: either the server's error body as the message, or the cause.
 */
public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
