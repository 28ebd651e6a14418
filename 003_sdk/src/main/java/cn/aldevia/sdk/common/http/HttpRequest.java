/*
 * Builder and runner for a single HTTP call: setters fill the URL, headers, query and post maps,
 * createHttpRunnable wraps the request in a UrlConnectionCall, and enqueue runs that on a shared
 * daemon thread pool. There open builds and sends the connection, the reply is read as UTF-8 text,
 * converted on success or wrapped in an HttpException otherwise, and reported to the callback on
 * that pool thread. The call reads the request's fields on the pool thread; enqueue takes no copy
 * of them.
 */
package cn.aldevia.sdk.common.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One request of the plain-Java HTTP client (HttpURLConnection), built step by step. Parameters
 * and headers with a null value are left out. Post parameters go as a form body, unless a content
 * (JSON) was set.
 */
public class HttpRequest {
    /**
     * Cached pool: idle threads are reused and new ones made on demand; daemon threads so pending
     * calls do not keep the JVM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "xlink-http");
            thread.setDaemon(true);
            return thread;
        }
    });

    private String method;
    private String url;
    /**
     * Insertion-ordered, so headers and parameters go out in the order added; adding a name again
     * replaces its value in place.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> queryParams = new LinkedHashMap<>();
    private final Map<String, String> postParams = new LinkedHashMap<>();
    private String content;

    HttpRequest(String method) {
        this.method = method;
    }

    public HttpRequest setRequestMethod(String method) {
        this.method = method;
        return this;
    }

    public HttpRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpRequest addHeader(String name, String value) {
        if (value != null) {
            headers.put(name, value);
        }
        return this;
    }

    public HttpRequest addQueryParam(String name, String value) {
        if (value != null) {
            queryParams.put(name, value);
        }
        return this;
    }

    public HttpRequest addPostParam(String name, String value) {
        if (value != null) {
            postParams.put(name, value);
        }
        return this;
    }

    /**
     * A JSON body.
     */
    public HttpRequest setPostContent(String content) {
        // When set, this is sent in place of any post parameters.
        this.content = content;
        return this;
    }

    public HttpRequest setPostJson(JSONObject json) {
        return setPostContent(json.toString());
    }

    public HttpRequest setPostJson(JSONArray json) {
        return setPostContent(json.toString());
    }

    /**
     * Without a converter the body is the response text, which only a String (or null) type can
     * take. The result is raw so that a converter of any type can be set on it.
     */
    @SuppressWarnings("rawtypes")
    public HttpRunnable createHttpRunnable(Class<?> responseType) {
        // Each call gets its own runnable; the same request can create more of them.
        return new UrlConnectionCall<>(this, responseType);
    }

    private HttpURLConnection open() throws IOException {
        String target = url;
        if (!queryParams.isEmpty()) {
            // Example: a URL ending in ?a=1 with query b=2 becomes ?a=1&b=2, and one without a ?
            // gets ?b=2 appended.
            target += (target.contains("?") ? "&" : "?") + encode(queryParams);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        // The timeout is read from the default config when the connection opens, not when the
        // request was built.
        int timeout = HttpConfig.getDefaultConfig().getTimeoutMillis();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod(method);
        byte[] body = null;
        if (content != null) {
            body = content.getBytes(StandardCharsets.UTF_8);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        } else if (!postParams.isEmpty()) {
            body = encode(postParams).getBytes(StandardCharsets.UTF_8);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        }
        // Headers are set after the Content-Type, so an added Content-Type header overrides the
        // one chosen above.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (body != null) {
            connection.setDoOutput(true);
            // getOutputStream connects; a failed write disconnects before rethrowing, so run sees
            // the error.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }
        }
        return connection;
    }

    private static String encode(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            // URLEncoder turns a space into + and escapes reserved characters, so a b&c becomes
            // a+b%26c.
            builder.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
        }
        return builder.toString();
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null when the server sent no body; that reads as empty text.
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Runs once on the client's threads and calls the callback there; after cancel, no success or
     * error is reported.
     */
    private static final class UrlConnectionCall<T> implements HttpRunnable<T> {
        private final HttpRequest request;
        private final Class<?> responseType;
        /**
         * Guards enqueue so the call runs once; a second enqueue throws IllegalStateException.
         */
        private final AtomicBoolean executed = new AtomicBoolean();
        /**
         * Doubles as the reported flag: cancel and run both claim it with compareAndSet, so at
         * most one of onCancel, onSuccess or onError fires.
         */
        private final AtomicBoolean canceled = new AtomicBoolean();
        private volatile HttpConvertable<T> converter;
        private volatile HttpCallback<T> callback;
        /**
         * Set by run so that cancel can disconnect a request in flight.
         */
        private volatile HttpURLConnection connection;

        UrlConnectionCall(HttpRequest request, Class<?> responseType) {
            this.request = request;
            this.responseType = responseType;
        }

        @Override
        public HttpRunnable<T> setResponseConverter(HttpConvertable<T> converter) {
            this.converter = converter;
            return this;
        }

        @Override
        public boolean isExecuted() {
            return executed.get();
        }

        /**
         * onCancel fires on the first cancel only, when a callback is set and no result was reported.
         */
        @Override
        public void cancel() {
            if (canceled.compareAndSet(false, true)) {
                HttpURLConnection current = connection;
                if (current != null) {
                    // Disconnecting can make a blocking read in run fail; that failure is not
                    // reported because the flag is already taken.
                    current.disconnect();
                }
                // A cancel before enqueue finds no callback yet, so nothing fires, and the later
                // run reports nothing either.
                if (callback != null) {
                    callback.onCancel(this, request);
                }
            }
        }

        @Override
        public void enqueue(HttpCallback<T> callback) {
            if (!executed.compareAndSet(false, true)) {
                throw new IllegalStateException("already executed");
            }
            // Stored before the task is submitted, so run sees it.
            this.callback = callback;
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    UrlConnectionCall.this.run();
                }
            });
        }

        private void run() {
            HttpResponse<T> response = new HttpResponse<>(request);
            boolean success = false;
            try {
                connection = request.open();
                int code = connection.getResponseCode();
                response.setCode(code);
                // Any 2xx code counts: 204 / 100 is 2 and succeeds, while 304 / 100 is 3 and
                // becomes an error whose message is the error body.
                success = code / 100 == 2;
                if (success) {
                    response.setBody(convert(response, read(connection.getInputStream())));
                } else {
                    response.setError(new HttpException(read(connection.getErrorStream())));
                }
            } catch (Exception e) {
                success = false;
                response.setError(new HttpException(e));
            } finally {
                // Disconnected here in every case, so a later cancel only finds an already closed
                // connection.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            HttpCallback<T> current = callback;
            // Losing the compareAndSet means cancel already ran, so no result is reported; without
            // a callback there is nobody to tell.
            if (current == null || !canceled.compareAndSet(false, true)) {
                return;
            }
            if (success) {
                current.onSuccess(this, response);
            } else {
                current.onError(this, response, response.getError());
            }
        }

        @SuppressWarnings("unchecked")
        private T convert(HttpResponse<T> response, String text) throws HttpException {
            if (converter != null) {
                return converter.onResponseConvert(this, response, text);
            }
            // Without a converter the text passes through unchanged for a String or unspecified
            // type; any other type fails the call with an HttpException.
            if (responseType == null || responseType == String.class) {
                return (T) text;
            }
            throw new HttpException("no converter for " + responseType.getName());
        }
    }
}
