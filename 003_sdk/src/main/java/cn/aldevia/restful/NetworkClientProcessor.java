package cn.aldevia.restful;

import okhttp3.OkHttpClient;

/**
 * Lets the app adjust the HTTP client (timeouts, proxies, interceptors) before XLinkRestful builds
 * it.
 */
public interface NetworkClientProcessor {

    void process(OkHttpClient.Builder builder);
}
