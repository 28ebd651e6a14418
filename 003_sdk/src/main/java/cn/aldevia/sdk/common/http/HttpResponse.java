/*
 * Holds the outcome of one HttpRequest. The request is fixed at construction, while the status
 * code, converted body and error are filled in later through setters and start as 0 and null.
 */
package cn.aldevia.sdk.common.http;

public class HttpResponse<T> {
    private final HttpRequest request;
    private int code;
    private T body;
    private HttpException error;

    public HttpResponse(HttpRequest request) {
        this.request = request;
    }

    public HttpRequest getRequest() {
        return request;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }

    public HttpException getError() {
        return error;
    }

    public void setError(HttpException error) {
        this.error = error;
    }
}
