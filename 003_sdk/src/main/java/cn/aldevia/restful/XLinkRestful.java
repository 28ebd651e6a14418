/*
 * Builds, on each init call, a Retrofit service for the app API and keeps it in a static field:
 * first a Gson with adapters for the API enums and share requests, then an OkHttp client whose
 * first interceptor is AuthInterceptor, then the caller's processor, then the service.
 * getApplicationApi returns that service, or null before init and after deinit. A later init
 * replaces the service, and AuthInterceptor reads and writes tokens through the given provider on
 * requests.
 */
package cn.aldevia.restful;

import cn.aldevia.restful.api.app.DeviceApi;
import cn.aldevia.restful.api.app.HomeApi;
import cn.aldevia.restful.api.app.ThirdPartyAuthApi;
import cn.aldevia.restful.api.app.UserApi;
import cn.aldevia.restful.api.app.UserAuthApi;
import cn.aldevia.restful.json.ApplicationEnumJsonAdapter;
import cn.aldevia.restful.json.DeviceFunctionJsonAdapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The REST client of the app API (paths under serverHost + "/v2/"). JSON names are snake_case,
 * enums travel as ints, and String bodies and replies are sent and returned as raw text.
 */
public class XLinkRestful {

    private static final String TAG = "XLinkRestful";

    private static ApplicationApi sApplicationApi;

    /**
     * All app API calls on one Retrofit service.
     */
    public interface ApplicationApi extends UserAuthApi, ThirdPartyAuthApi, UserApi, DeviceApi, HomeApi {
    }

    /**
     * The plugin auth provider is not kept: no plugin API is called in this SDK.
     */
    public static synchronized void init(String serverHost, XLinkAuthProvider authProvider, XLinkPluginAuthProvider pluginAuthProvider,
                                         NetworkClientProcessor processor, boolean debug) {
        HttpUrl baseUrl = HttpUrl.get(serverHost + "/");
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(XLinkRestfulEnum.UserSource.class, new ApplicationEnumJsonAdapter.UserSourceAdapter())
                .registerTypeAdapter(XLinkRestfulEnum.DataPointType.class, new ApplicationEnumJsonAdapter.DataPointTypeAdapter())
                .registerTypeAdapter(XLinkRestfulEnum.DataPointSource.class, new ApplicationEnumJsonAdapter.DataPointSourceAdapter())
                .registerTypeAdapter(XLinkRestfulEnum.ShareMode.class, new ApplicationEnumJsonAdapter.ShareModeAdapter())
                .registerTypeAdapter(XLinkRestfulEnum.DeviceAuthority.class, new ApplicationEnumJsonAdapter.DeviceAuthorityAdapter())
                .registerTypeAdapter(DeviceApi.ShareDeviceRequest.class, new DeviceFunctionJsonAdapter.ShareDeviceAdapter())
                .create();
        // Added before the processor runs, so interceptors the processor adds come later in the
        // chain and see requests that already carry the Access-Token header, retries included.
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .addInterceptor(new AuthInterceptor(baseUrl, gson, authProvider, debug));
        if (processor != null) {
            processor.process(client);
        }
        // Retrofit uses the first converter factory that accepts a type, so Scalars must come
        // before Gson for String bodies to stay raw.
        sApplicationApi = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(ApplicationApi.class);
    }

    public static synchronized void deinit() {
        sApplicationApi = null;
    }

    public static synchronized boolean isInitialized() {
        return sApplicationApi != null;
    }

    public static ApplicationApi getApplicationApi() {
        return sApplicationApi;
    }

    /**
     * Puts the provider's token in the Access-Token header. A 403 reply with code 4031021 (access
     * token expired) refreshes the tokens once and repeats the request with the new one; when the
     * refresh fails the provider's onReauthorization is called and the 403 reply is handed on.
     */
    private static class AuthInterceptor implements Interceptor {
        private static final int ERROR_ACCESS_TOKEN_EXPIRED = 4031021;
        private static final String PATH_REFRESH_TOKEN = "v2/user/token/refresh";
        private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        private final HttpUrl baseUrl;
        private final Gson gson;
        private final XLinkAuthProvider authProvider;
        private final boolean debug;

        AuthInterceptor(HttpUrl baseUrl, Gson gson, XLinkAuthProvider authProvider, boolean debug) {
            this.baseUrl = baseUrl;
            this.gson = gson;
            this.authProvider = authProvider;
            this.debug = debug;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Read before sending, so the check after a 4031021 reply can tell whether another
            // request changed the token meanwhile.
            String sentToken = authProvider.getAccessToken();
            Response response = proceed(chain, request, sentToken);
            // A 403 from a call to the refresh path is handed on unchanged, so a refresh never
            // starts from a refresh request.
            if (response.code() != 403 || request.url().encodedPath().endsWith(PATH_REFRESH_TOKEN)) {
                return response;
            }
            // Reading the body closes it, so the reply handed on gets a copy.
            MediaType type = response.body().contentType();
            String text = response.body().string();
            response = response.newBuilder().body(ResponseBody.create(type, text)).build();
            // A body that is not the error JSON falls back to the HTTP code 403, which never
            // equals 4031021, so such replies pass on unchanged.
            if (XLinkRestfulError.parseError(response.code(), text).code != ERROR_ACCESS_TOKEN_EXPIRED) {
                return response;
            }
            String accessToken;
            // Locking on the interceptor lets one refresh run at a time. Example: two requests
            // both send token A and get 4031021; the first refreshes to B, the second then sees B,
            // which differs from A, and retries with B without a second refresh.
            synchronized (this) {
                // Another request may have refreshed the tokens while this one waited.
                String currentToken = authProvider.getAccessToken();
                accessToken = currentToken != null && !currentToken.isEmpty() && !currentToken.equals(sentToken)
                        ? currentToken : refreshToken(chain);
            }
            // refreshToken gives null when no refresh token is stored or the refresh reply is not
            // 2xx; the buffered 403 copy is returned.
            if (accessToken == null) {
                authProvider.onReauthorization();
                return response;
            }
            // The request is repeated once only; a second 403 is handed back as it is.
            return proceed(chain, request, accessToken);
        }

        private String refreshToken(Chain chain) throws IOException {
            String refreshToken = authProvider.getRefreshToken();
            if (refreshToken == null || refreshToken.isEmpty()) {
                return null;
            }
            UserApi.TokenRefreshRequest body = new UserApi.TokenRefreshRequest();
            body.refreshToken = refreshToken;
            Request request = new Request.Builder()
                    .url(baseUrl.resolve(PATH_REFRESH_TOKEN))
                    .post(RequestBody.create(JSON, gson.toJson(body)))
                    .build();
            // Sent on the same chain, so it reaches the network through the later interceptors but
            // not through this one; try-with-resources closes the reply on every path.
            try (Response response = proceed(chain, request, authProvider.getAccessToken())) {
                if (!response.isSuccessful()) {
                    return null;
                }
                UserApi.TokenRefreshResponse tokens = gson.fromJson(response.body().string(), UserApi.TokenRefreshResponse.class);
                // Both tokens are stored before the new access token is returned for the retry.
                authProvider.setAccessToken(tokens.accessToken);
                authProvider.setRefreshToken(tokens.refreshToken);
                return tokens.accessToken;
            }
        }

        private Response proceed(Chain chain, Request request, String accessToken) throws IOException {
            // With a null or empty token the request goes out without this header being set.
            if (accessToken != null && !accessToken.isEmpty()) {
                request = request.newBuilder().header("Access-Token", accessToken).build();
            }
            Response response = chain.proceed(request);
            if (debug) {
                // With debug on, each call, refresh and retry included, logs its method, URL and
                // status.
                Logger.d(TAG, request.method() + " " + request.url() + " -> " + response.code());
            }
            return response;
        }
    }
}
