package cn.aldevia.sdk.common.http;

/**
 * Settings of the plain-Java HTTP client, and the start of its requests. Requests use the
 * default config, or the built-in one while none is set.
 */
public class HttpConfig {
    private static volatile HttpConfig sDefaultConfig;

    private int timeoutMillis = 15000;

    public static void setDefaultConfig(HttpConfig config) {
        sDefaultConfig = config;
    }

    static HttpConfig getDefaultConfig() {
        HttpConfig config = sDefaultConfig;
        return config != null ? config : new HttpConfig();
    }

    public static HttpRequest newGetRequest() {
        return new HttpRequest("GET");
    }

    public static HttpRequest newPostRequest() {
        return new HttpRequest("POST");
    }

    /**
     * The connect and the read timeout.
     */
    public int getTimeoutMillis() {
        return timeoutMillis;
    }
}
