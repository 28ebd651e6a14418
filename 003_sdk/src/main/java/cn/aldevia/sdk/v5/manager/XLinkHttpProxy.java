/*
 * Builds HTTP requests for user login, token refresh, user properties, device subscriptions,
 * device online state, data-point metadata and pairing info, and returns each as an HttpRunnable
 * for the caller to run. Every method reads XLinkSDK.getConfig().isUseJavaHttp() when it is called
 * and picks one of two transports. When the flag is set, it builds a URL from the configured
 * server host, adds parameters or a JSON body, and attaches a converter that parses the response
 * text with the shared Gson instance. Otherwise it fills a typed request object, calls the
 * matching XLinkRestful application API, and wraps the result in a RestHttpRunnable. The config
 * and the current access token are read while the runnable is built, so later changes to them do
 * not affect runnables that were already returned.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.restful.XLinkRestful;
import cn.aldevia.restful.XLinkRestfulEnum;
import cn.aldevia.restful.api.app.DeviceApi;
import cn.aldevia.restful.api.app.HomeApi;
import cn.aldevia.restful.api.app.ThirdPartyAuthApi;
import cn.aldevia.restful.api.app.UserApi;
import cn.aldevia.restful.api.app.UserAuthApi;
import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.http.HttpConfig;
import cn.aldevia.sdk.common.http.HttpConvertable;
import cn.aldevia.sdk.common.http.HttpResponse;
import cn.aldevia.sdk.common.http.HttpRunnable;
import cn.aldevia.sdk.common.http.def.StringConverter;
import org.json.JSONArray;
import org.json.JSONObject;
import cn.aldevia.sdk.core.java.inner.PairingReadable;
import cn.aldevia.sdk.v5.base.GsonHelper;
import cn.aldevia.sdk.v5.base.RestHttpRunnable;
import cn.aldevia.sdk.v5.module.main.XLinkSDK;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The single-constant enum makes the JVM create one shared instance during class initialisation.
 * The methods keep no fields of their own, so concurrent callers share only the SDK config and the
 * user manager they read from.
 */
public enum XLinkHttpProxy {

    INSTANCE;

    public static final String TAG = "XLinkHttpMananger";

    /**
     * Returns the same object as INSTANCE, for callers that use getter-style singleton access.
     */
    public static XLinkHttpProxy getInstance(){
        return INSTANCE;
    }


    /**
     * authorizeSmsUser
     * @param corpId the corp id
     * @param verifyCode verify code
     * @param phone phoneNumber
     * @param phoneZone phone zone
     * @param resource resource
     * @return HttpRunnable
     */
    @NotNull
    public HttpRunnable<UserAuthApi.UserSmsAuthResponse> authorizeSmsUser(@NotNull String corpId, @NotNull String phone, @Nullable String verifyCode, @Nullable String phoneZone, @Nullable String resource){
        HttpRunnable<UserAuthApi.UserSmsAuthResponse> runnable;
        // The transport is chosen again on every call, so a config change affects only runnables
        // built after it.
        if ((XLinkSDK.getConfig()).isUseJavaHttp()){
            String url = XLinkSDK.getConfig().getXLinkApiConfig().getServerHost().concat("/v2/user_auth_sms");
            // No Access-Token header is added here, while every other method in this enum adds
            // one. Null verifyCode, phoneZone or resource are passed to addPostParam unchanged.
            runnable = HttpConfig
                    .newPostRequest()
                    .setUrl(url)
                    .addPostParam("corp_id", corpId)
                    .addPostParam("phone", phone)
                    .addPostParam("verifycode", verifyCode)
                    .addPostParam("phone_zone", phoneZone)
                    .addPostParam("resource", resource)
                    .createHttpRunnable(UserAuthApi.UserSmsAuthResponse.class)
                    .setResponseConverter(new HttpConvertable<UserAuthApi.UserSmsAuthResponse>() {
                        @Override
                        public UserAuthApi.UserSmsAuthResponse onResponseConvert(@NotNull HttpRunnable<UserAuthApi.UserSmsAuthResponse> httpRun, @NotNull HttpResponse<UserAuthApi.UserSmsAuthResponse> response, @NotNull String result) {
                            // The raw response body is parsed into UserSmsAuthResponse with the
                            // shared Gson. If the body is not valid JSON, Gson throws here.
                            return GsonHelper.getDefaultGson().fromJson(result, UserAuthApi.UserSmsAuthResponse.class);
                        }
                    });
        }else{
            // Carries the same five values as the form parameters above, so both transports send
            // the same fields. The Java field is named verifycode, matching the form key rather
            // than the camel-case parameter.
            UserAuthApi.UserSmsAuthRequest request = new UserAuthApi.UserSmsAuthRequest();
            request.corpId = corpId;
            request.phone = phone;
            request.phoneZone = phoneZone;
            request.resource = resource;
            request.verifycode = verifyCode;
            // The call returned by the application API is wrapped so that callers get the same
            // HttpRunnable type from either branch.
            runnable = new RestHttpRunnable<UserAuthApi.UserSmsAuthResponse>(XLinkRestful.getApplicationApi().authorizeSmsUser(request));
        }
        return runnable;
    }

    /**
     * authorizeUser
     * @param corpId corp id
     * @param email the login email
     * @param phone login by phone number
     * @param password the login password
     * @param resource resource
     * @return HttpRunnable
     */
    @NotNull
    public HttpRunnable<UserAuthApi.UserAuthResponse> authorizeUser(@NotNull String corpId, @Nullable String phone, @Nullable String phoneZone, @Nullable String email, @NotNull String password, @Nullable String resource){
        HttpRunnable<UserAuthApi.UserAuthResponse> runnable;
        // Same two-way choice as authorizeSmsUser, but this request also carries the current
        // access token.
        if ((XLinkSDK.getConfig()).isUseJavaHttp()){
            String url = XLinkSDK.getConfig().getXLinkApiConfig().getServerHost().concat("/v2/user_auth");
            // The builder is already a POST request, and setRequestMethod("POST") sets the method
            // explicitly. The header value is fetched from XLinkUserManager at this moment, not
            // when the runnable later runs.
            runnable = HttpConfig.newPostRequest()
                    .setRequestMethod("POST")
                    .setUrl(url)
                    .addHeader("Access-Token", XLinkUserManager.getInstance().getAccessToken())
                    .addPostParam("corp_id", corpId)
                    .addPostParam("phone", phone)
                    .addPostParam("phone_zone", phoneZone)
                    .addPostParam("password", password)
                    .addPostParam("email", email)
                    .addPostParam("resource", resource)
                    .createHttpRunnable(UserAuthApi.UserAuthResponse.class)
                    .setResponseConverter(new HttpConvertable<UserAuthApi.UserAuthResponse>() {
                        @Override
                        public UserAuthApi.UserAuthResponse onResponseConvert(HttpRunnable<UserAuthApi.UserAuthResponse> httpRun, HttpResponse<UserAuthApi.UserAuthResponse> response, String result) {
                            // Parses the body into UserAuthResponse. The status code and headers
                            // in response are not consulted here.
                            return GsonHelper.getDefaultGson().fromJson(result, UserAuthApi.UserAuthResponse.class);
                        }
                    });
        }else{
            // Phone and email are both nullable. Whichever values the caller supplies are copied
            // over, and null ones stay null in the request object.
            UserAuthApi.UserAuthRequest request = new UserAuthApi.UserAuthRequest();
            request.corpId = corpId;
            request.email = email;
            request.phone = phone;
            request.password = password;
            request.resource = resource;
            request.phoneZone = phoneZone;
            // Wraps the application API's authorizeUser call so the caller can run it like the
            // Java-HTTP runnable.
            runnable = new RestHttpRunnable<UserAuthApi.UserAuthResponse>(XLinkRestful.getApplicationApi().authorizeUser(request));
        }
        return runnable;
    }

    /**
     * authorizeThirdPartUser
     * @param corpId corp id
     * @param openId current user platform's open id
     * @param accessToken current user platform's access token
     * @param name user name
     * @param source the user source value; unknown values map to OTHER
     * @param resource resource
     * @return HttpRunnable
     */
    @NotNull
    public HttpRunnable<ThirdPartyAuthApi.AuthResponse> authorizeThirdPartUser(@NotNull String corpId, @NotNull String openId, @NotNull String accessToken, @Nullable String name, int source, @Nullable String resource){
        HttpRunnable<ThirdPartyAuthApi.AuthResponse> runnable;
        // In this branch the source int is sent as it is. The mapping to a UserSource constant
        // happens only in the else branch.
        if ((XLinkSDK.getConfig()).isUseJavaHttp()){
            String url = XLinkSDK.getConfig().getXLinkApiConfig().getServerHost().concat("/v2/user_auth_third");
            runnable = HttpConfig.newPostRequest()
                    .setRequestMethod("POST")
                    .setUrl(url)
                    .addHeader("Access-Token", XLinkUserManager.getInstance().getAccessToken())
                    .addPostParam("corp_id", corpId)
                    .addPostParam("open_id", openId)
                    .addPostParam("access_token", accessToken)
                    .addPostParam("name", (name == null ? "" : name))
                    .addPostParam("source", String.valueOf(source))
                    .addPostParam("resource", resource)
                    .createHttpRunnable(ThirdPartyAuthApi.AuthResponse.class)
                    .setResponseConverter(new HttpConvertable<ThirdPartyAuthApi.AuthResponse>() {
                        @Override
                        public ThirdPartyAuthApi.AuthResponse onResponseConvert(HttpRunnable<ThirdPartyAuthApi.AuthResponse> httpRun, HttpResponse<ThirdPartyAuthApi.AuthResponse> response, String result) {
                            // Parses the body into ThirdPartyAuthApi.AuthResponse with the shared
                            // Gson.
                            return GsonHelper.getDefaultGson().fromJson(result, ThirdPartyAuthApi.AuthResponse.class);
                        }
                    });
        }else{
            // Finds the UserSource whose getValue() equals source by checking every constant. The
            // loop has no break, so if two constants share a value, the later one in declaration
            // order wins.
            XLinkRestfulEnum.UserSource[] values = XLinkRestfulEnum.UserSource.values();
            XLinkRestfulEnum.UserSource userSource = null;
            for (XLinkRestfulEnum.UserSource value : values) {
                if (value.getValue() == source){
                    userSource = value;
                }
            }
            // An unmatched source falls back to OTHER, so request.source is never null. For
            // example, a value that no constant carries ends up as OTHER.
            if (userSource == null){
                userSource = XLinkRestfulEnum.UserSource.OTHER;
            }

            ThirdPartyAuthApi.AuthRequest request = new ThirdPartyAuthApi.AuthRequest();
            request.corpId = corpId;
            request.accessToken = accessToken;
            request.openId = openId;
            request.source = userSource;
            request.name = name;
            request.resource = resource;
            // The diamond operator infers AuthResponse from the declared type of runnable.
            runnable = new RestHttpRunnable<>(XLinkRestful.getApplicationApi().authorizeThirdPartyUser(request));
        }
        return runnable;
    }

    @NotNull
    public HttpRunnable<String> unsubscribeDevices(int userId, int deviceId){
        HttpRunnable<String> runnable;
        if ((XLinkSDK.getConfig()).isUseJavaHttp()){
            // The user id goes into the path. For example, userId 42 gives host +
            // "/v2/user/42/unsubscribe", and the device id travels as the form parameter
            // device_id.
            String url = XLinkSDK.getConfig().getXLinkApiConfig().getServerHost().concat("/v2/user/").concat(String.valueOf(userId)).concat("/unsubscribe");
            runnable = HttpConfig.newPostRequest()
                    .setRequestMethod("POST")
                    .setUrl(url)
                    .addHeader("Access-Token", XLinkUserManager.getInstance().getAccessToken())
                    .addPostParam("device_id", String.valueOf(deviceId))
                    .createHttpRunnable(String.class)
                    .setResponseConverter(new HttpConvertable<String>() {
                        @Override
                        public String onResponseConvert(HttpRunnable<String> httpRun, HttpResponse<String> response, String result) {
                            // Identity converter: the caller receives the raw response body text
                            // unparsed.
                            return result;
                        }
                    });
        }else{
            DeviceApi.UnSubscribeRequest request = new DeviceApi.UnSubscribeRequest();
            request.deviceId = deviceId;
            // The restful branch passes userId separately and puts deviceId in an
            // UnSubscribeRequest body.
            runnable = new RestHttpRunnable<>(XLinkRestful.getApplicationApi().unSubscribeDevice(userId, request));
        }
        return runnable;
    }

    @NotNull
    public HttpRunnable<DeviceApi.SubscribeDevicesResponse> getSubseribedDevices(int userId, int version){
        HttpRunnable<DeviceApi.SubscribeDevicesResponse> runnable;
        if ((XLinkSDK.getConfig()).isUseJavaHttp()){
            // For example, userId 7 gives host + "/v2/user/7/subscribe/devices".
            String url = XLinkSDK.getConfig().getXLinkApiConfig().getServerHost().concat("/v2/user/").concat(String.valueOf(userId)).concat("/subscribe/devices");
            runnable = HttpConfig.newGetRequest()
                    .setRequestMethod("GET")
                    .setUrl(url)
                    .addHeader("Access-Token", XLinkUserManager.getInstance().getAccessToken())
                    .addQueryParam("version", String.valueOf(version))
                    .createHttpRunnable(DeviceApi.SubscribeDevicesResponse.class)
                    .setResponseConverter(new HttpConvertable<DeviceApi.SubscribeDevicesResponse>() {
                        @Override
                        public DeviceApi.SubscribeDevicesResponse onResponseConvert(HttpRunnable<DeviceApi.SubscribeDevicesResponse> httpRun, HttpResponse<DeviceApi.SubscribeDevicesResponse> response, String result) {
                            return GsonHelper.getDefaultGson().fromJson(result, DeviceApi.SubscribeDevicesResponse.class);
                        }
                    });
        }else{
            // The API takes userId and version as plain arguments, with no request object.
            runnable = new RestHttpRunnable<>(XLinkRestful.getApplicationApi().getSubscribeDeviceList(userId, version));
        }
        return runnable;
    }

    @NotNull
    public HttpRunnable<HomeApi.HomeDevicesResponse> getHomeDevices(@NotNull String homeId){
        // The devices of a home, from /v2/home/{homeId}/devices.
        HttpRunnable<HomeApi.HomeDevicesResponse> runnable;
        if ((XLinkSDK.getConfig()).isUseJavaHttp()){
            // homeId is inserted into the path unchanged. For example, "abc" gives host +
            // "/v2/home/abc/devices".
            String url = XLinkSDK.getConfig().getXLinkApiConfig().getServerHost().concat("/v2/home/").concat(homeId).concat("/devices");
            runnable = HttpConfig.newGetRequest()
                    .setRequestMethod("GET")
                    .setUrl(url)
                    .addHeader("Access-Token", XLinkUserManager.getInstance().getAccessToken())
                    .createHttpRunnable(HomeApi.HomeDevicesResponse.class)
                    .setResponseConverter(new HttpConvertable<HomeApi.HomeDevicesResponse>() {
                        @Override
                        public HomeApi.HomeDevicesResponse onResponseConvert(HttpRunnable<HomeApi.HomeDevicesResponse> httpRun, HttpResponse<HomeApi.HomeDevicesResponse> response, String result) {
                            return GsonHelper.getDefaultGson().fromJson(result, HomeApi.HomeDevicesResponse.class);
                        }
                    });
        }else{
            // Same endpoint through the restful API, which takes homeId directly.
            runnable = new RestHttpRunnable<>(XLinkRestful.getApplicationApi().getHomeDevices(homeId));
        }
        return runnable;
    }

    @NotNull
    public HttpRunnable<DeviceApi.DeviceOnlineStateResponse> getDevicesOnlineState(int userId, @NotNull List<Integer> deviceIds){
        HttpRunnable<DeviceApi.DeviceOnlineStateResponse> runnable;
        if ((XLinkSDK.getConfig()).isUseJavaHttp()){
            // Builds the body {"devices":[...]} from the id list. For example, ids [5, 7] produce
            // {"devices":[5,7]}.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("devices", new JSONArray(deviceIds));
            String json = jsonObject.toString();
            String url = XLinkSDK.getConfig().getXLinkApiConfig().getServerHost().concat("/v2/user/").concat(String.valueOf(userId)).concat("/devices_online");
            // The builder starts from newGetRequest, and setRequestMethod("POST") switches it to
            // POST so the JSON string can be sent as the body.
            runnable = HttpConfig.newGetRequest()
                    .setRequestMethod("POST")
                    .setUrl(url)
                    .addHeader("Access-Token", XLinkUserManager.getInstance().getAccessToken())
                    .setPostContent(json)
                    .createHttpRunnable(DeviceApi.DeviceOnlineStateResponse.class)
                    .setResponseConverter(new HttpConvertable<DeviceApi.DeviceOnlineStateResponse>() {
                        @Override
                        public DeviceApi.DeviceOnlineStateResponse onResponseConvert(@NotNull HttpRunnable<DeviceApi.DeviceOnlineStateResponse> httpRun, @NotNull HttpResponse<DeviceApi.DeviceOnlineStateResponse> response, @NotNull String result) {
                            // Parses the body into DeviceOnlineStateResponse.
                            return GsonHelper.getDefaultGson().fromJson(result, DeviceApi.DeviceOnlineStateResponse.class);
                        }
                    });
        }else{
            // The restful branch hands the same id list to a DeviceOnlineStateRequest instead of
            // building JSON text.
            DeviceApi.DeviceOnlineStateRequest request = new DeviceApi.DeviceOnlineStateRequest();
            request.devices = deviceIds;
            runnable = new RestHttpRunnable<>(XLinkRestful.getApplicationApi().postQueryDevicesOnlineState(userId, request));
        }
        return runnable;
    }

    @NotNull
    public HttpRunnable<DeviceApi.DeviceResponse> getSubscribedDeviceInfo(@NotNull String productId, int deviceId){
        HttpRunnable<DeviceApi.DeviceResponse> runnable;
        if ((XLinkSDK.getConfig()).isUseJavaHttp()){
            // Both ids become path segments. For example, productId "p1" and deviceId 9 give host
            // + "/v2/product/p1/device/9".
            String url = XLinkSDK.getConfig().getXLinkApiConfig().getServerHost().concat("/v2/product/").concat(productId).concat("/device/").concat(String.valueOf(deviceId));
            runnable = HttpConfig.newGetRequest()
                    .setRequestMethod("GET")
                    .setUrl(url)
                    .addHeader("Access-Token", XLinkUserManager.getInstance().getAccessToken())
                    .createHttpRunnable(DeviceApi.DeviceResponse.class)
                    .setResponseConverter(new HttpConvertable<DeviceApi.DeviceResponse>() {
                        @Override
                        public DeviceApi.DeviceResponse onResponseConvert(@NotNull HttpRunnable<DeviceApi.DeviceResponse> httpRun, @NotNull HttpResponse<DeviceApi.DeviceResponse> response, @NotNull String result) {
                            return GsonHelper.getDefaultGson().fromJson(result, DeviceApi.DeviceResponse.class);
                        }
                    });
        }else{
            // The restful API is given productId and deviceId as separate arguments.
            runnable = new RestHttpRunnable<>(XLinkRestful.getApplicationApi().getDeviceInfo(productId, deviceId));
        }
        return runnable;
    }

    @NotNull
    public HttpRunnable<String> setUserProperty(int userId, @NotNull String json){
        HttpRunnable<String> runnable;
        if ((XLinkSDK.getConfig()).isUseJavaHttp()){
            // Shares its path with getUserProperty. This method POSTs while that one GETs.
            String url = XLinkSDK.getConfig().getXLinkApiConfig().getServerHost().concat("/v2/user/").concat(String.valueOf(userId)).concat("/property");
            runnable = HttpConfig.newPostRequest()
                    .setRequestMethod("POST")
                    .setUrl(url)
                    .addHeader("Access-Token", XLinkUserManager.getInstance().getAccessToken())
                    .setPostContent(json)
                    .createHttpRunnable(String.class)
                    .setResponseConverter(new StringConverter());
        }else{
            // In the restful branch the same json string is passed straight to setUserProperty.
            runnable = new RestHttpRunnable<>(XLinkRestful.getApplicationApi().setUserProperty(userId, json));
        }
        return runnable;
    }

    @NotNull
    public HttpRunnable<String> getUserProperty(int userId){
        HttpRunnable<String> runnable;
        if ((XLinkSDK.getConfig()).isUseJavaHttp()){
            // For example, userId 42 gives host + "/v2/user/42/property".
            String url = XLinkSDK.getConfig().getXLinkApiConfig().getServerHost().concat("/v2/user/").concat(String.valueOf(userId)).concat("/property");
            runnable = HttpConfig.newGetRequest()
                    .setRequestMethod("GET")
                    .setUrl(url)
                    .addHeader("Access-Token", XLinkUserManager.getInstance().getAccessToken())
                    .createHttpRunnable(String.class)
                    .setResponseConverter(new StringConverter());
        }else{
            runnable = new RestHttpRunnable<>(XLinkRestful.getApplicationApi().getUserProperty(userId));
        }
        return runnable;
    }

    @NotNull
    public HttpRunnable<UserApi.TokenRefreshResponse> refreshToken(@NotNull String refreshToken){
        HttpRunnable<UserApi.TokenRefreshResponse> runnable;
        if ((XLinkSDK.getConfig()).isUseJavaHttp()){
            // This endpoint has no user id in its path.
            String url = XLinkSDK.getConfig().getXLinkApiConfig().getServerHost().concat("/v2/user/token/refresh");
            runnable = HttpConfig.newPostRequest()
                    .setRequestMethod("POST")
                    .setUrl(url)
                    .addHeader("Access-Token", XLinkUserManager.getInstance().getAccessToken())
                    .addPostParam("refresh_token", refreshToken)
                    .createHttpRunnable(UserApi.TokenRefreshResponse.class)
                    .setResponseConverter(new HttpConvertable<UserApi.TokenRefreshResponse>() {
                        @Override
                        public UserApi.TokenRefreshResponse onResponseConvert(HttpRunnable<UserApi.TokenRefreshResponse> httpRun, HttpResponse<UserApi.TokenRefreshResponse> response, String result) {
                            // Parses the body into TokenRefreshResponse. Storing any new token is
                            // left to whoever runs this runnable.
                            return GsonHelper.getDefaultGson().fromJson(result, UserApi.TokenRefreshResponse.class);
                        }
                    });
        }else{
            // The restful branch puts the refresh token into a TokenRefreshRequest body.
            UserApi.TokenRefreshRequest request = new UserApi.TokenRefreshRequest();
            request.refreshToken = refreshToken;
            runnable = new RestHttpRunnable<>(XLinkRestful.getApplicationApi().refreshToken(request));
        }
        return runnable;
    }


    @NotNull
    public HttpRunnable<UserApi.UserInfoResponse> getUserInfo(int userId){
        HttpRunnable<UserApi.UserInfoResponse> runnable;
        if ((XLinkSDK.getConfig()).isUseJavaHttp()){
            // The path is just the user id. For example, userId 42 gives host + "/v2/user/42".
            String url = XLinkSDK.getConfig().getXLinkApiConfig().getServerHost().concat("/v2/user/").concat(String.valueOf(userId));
            runnable = HttpConfig.newGetRequest()
                    .setRequestMethod("GET")
                    .setUrl(url)
                    .addHeader("Access-Token", XLinkUserManager.getInstance().getAccessToken())
                    .createHttpRunnable(UserApi.UserInfoResponse.class)
                    .setResponseConverter(new HttpConvertable<UserApi.UserInfoResponse>() {
                        @Override
                        public UserApi.UserInfoResponse onResponseConvert(HttpRunnable<UserApi.UserInfoResponse> httpRun, HttpResponse<UserApi.UserInfoResponse> response, String result) {
                            return GsonHelper.getDefaultGson().fromJson(result, UserApi.UserInfoResponse.class);
                        }
                    });
        }else{
            // The restful getUserInfo call takes only the user id.
            runnable = new RestHttpRunnable<>(XLinkRestful.getApplicationApi().getUserInfo(userId));
        }
        return runnable;

    }

    @NotNull
    public HttpRunnable<List<DeviceApi.DataPointsResponse>> getDataPointMetaInfo(@NotNull String pid){
        HttpRunnable<List<DeviceApi.DataPointsResponse>> runnable;
        if ((XLinkSDK.getConfig()).isUseJavaHttp()){
            // pid is inserted into the path unchanged. For example, "p1" gives host +
            // "/v2/product/p1/datapoints".
            String url = XLinkSDK.getConfig().getXLinkApiConfig().getServerHost().concat("/v2/product/").concat(pid).concat("/datapoints");
            runnable = HttpConfig.newGetRequest()
                    .setRequestMethod("GET")
                    .setUrl(url)
                    .addHeader("Access-Token", XLinkUserManager.getInstance().getAccessToken())
                    .createHttpRunnable(null)
                    .setResponseConverter(new HttpConvertable<List<DeviceApi.DataPointsResponse>>() {
                        @Override
                        public List<DeviceApi.DataPointsResponse> onResponseConvert(HttpRunnable<List<DeviceApi.DataPointsResponse>> httpRun, HttpResponse<List<DeviceApi.DataPointsResponse>> response, String result) {
                            // The anonymous TypeToken subclass captures the parameterised type, so
                            // Gson builds a list of DataPointsResponse rather than a list of
                            // generic maps.
                            Type type = new TypeToken<List<DeviceApi.DataPointsResponse>>(){}.getType();
                            return GsonHelper.getDefaultGson().fromJson(result, type);
                        }
                    });
        }else{
            // The restful API's return type fixes the list element type in this branch.
            runnable = new RestHttpRunnable<>(XLinkRestful.getApplicationApi().getDataPointList(pid));
        }
        return runnable;
    }

    @NotNull
    public HttpRunnable<DeviceApi.DeviceInfo> setDeviceSubscribedInfo(int userId, int deviceId, @NotNull PairingReadable pairingable){
        HttpRunnable<DeviceApi.DeviceInfo> runnable;
        if ((XLinkSDK.getConfig()).isUseJavaHttp()){
            // The same path serves set, get and delete of subscribed info; only the HTTP method
            // differs. For example, user 42 and device 9 give host +
            // "/v2/user/42/subscribe/info/9".
            String url = XLinkSDK.getConfig().getXLinkApiConfig().getServerHost().concat("/v2/user/").concat(String.valueOf(userId)).concat("/subscribe/info/").concat(String.valueOf(deviceId));
            JSONObject pairingJson = new JSONObject();
            // Asks the PairingReadable to write its pairing data into pairingJson under the key
            // names "id" and "key".
            pairingable.getPairingInfoJson(pairingJson,"id","key");
            JSONObject wrapperJson = new JSONObject();
            // Nests the pairing object as {"pairing": {...}}, which is the same shape the restful
            // branch builds with SubscribedInfo.
            wrapperJson.put("pairing", pairingJson);
            runnable = HttpConfig.newPostRequest()
                    .setRequestMethod("POST")
                    .setUrl(url)
                    .setPostJson(wrapperJson)
                    .addHeader("Access-Token", XLinkUserManager.getInstance().getAccessToken())
                    .createHttpRunnable(DeviceApi.DeviceInfo.class)
                    .setResponseConverter(new HttpConvertable<DeviceApi.DeviceInfo>() {
                        @Override
                        public DeviceApi.DeviceInfo onResponseConvert(HttpRunnable<DeviceApi.DeviceInfo> httpRun, HttpResponse<DeviceApi.DeviceInfo> response, String result) {
                            // Parses the body into DeviceInfo with the shared Gson.
                            return GsonHelper.getDefaultGson().fromJson(result, DeviceApi.DeviceInfo.class);
                        }
                    });
        }else{
            DeviceApi.SubscribedInfo info = new DeviceApi.SubscribedInfo();
            info.pairing = new DeviceApi.PairingInfo();
            // The pairing id is sent as decimal text; for example, id 12 becomes "12".
            info.pairing.id = String.valueOf(pairingable.getPairingId());
            // The pairing signature bytes are turned into a hex string with ByteUtil before they
            // are sent as the key.
            info.pairing.key = ByteUtil.bytesToHex(pairingable.getPairingSignature());
            runnable = new RestHttpRunnable<>(XLinkRestful.getApplicationApi().postDeviceSubscribedInfo(userId, deviceId, info));
        }
        return runnable;
    }

    @NotNull
    public HttpRunnable<DeviceApi.DeviceInfo> getDeviceSubscribedInfo(int userId, int deviceId){
        HttpRunnable<DeviceApi.DeviceInfo> runnable;
        if ((XLinkSDK.getConfig()).isUseJavaHttp()){
            // Same path as setDeviceSubscribedInfo, read with GET.
            String url = XLinkSDK.getConfig().getXLinkApiConfig().getServerHost().concat("/v2/user/").concat(String.valueOf(userId)).concat("/subscribe/info/").concat(String.valueOf(deviceId));
            runnable = HttpConfig.newGetRequest()
                    .setRequestMethod("GET")
                    .setUrl(url)
                    .addHeader("Access-Token", XLinkUserManager.getInstance().getAccessToken())
                    .createHttpRunnable(DeviceApi.DeviceInfo.class)
                    .setResponseConverter(new HttpConvertable<DeviceApi.DeviceInfo>() {
                        @Override
                        public DeviceApi.DeviceInfo onResponseConvert(HttpRunnable<DeviceApi.DeviceInfo> httpRun, HttpResponse<DeviceApi.DeviceInfo> response, String result) {
                            return GsonHelper.getDefaultGson().fromJson(result, DeviceApi.DeviceInfo.class);
                        }
                    });

        }else{
            // The restful branch takes the same two ids as arguments.
            runnable = new RestHttpRunnable<>(XLinkRestful.getApplicationApi().getDeviceSubscribedInfo(userId, deviceId));
        }

        return runnable;
    }

    @NotNull
    public HttpRunnable<String> deleteDeviceSubscribedInfo(int userId, int deviceId){
        HttpRunnable<String> runnable;
        if ((XLinkSDK.getConfig()).isUseJavaHttp()){
            String url = XLinkSDK.getConfig().getXLinkApiConfig().getServerHost().concat("/v2/user/").concat(String.valueOf(userId)).concat("/subscribe/info/").concat(String.valueOf(deviceId));
            // The body is the one-element array ["pairing"], naming the subscribed-info entry this
            // request concerns. The restful branch passes the same "pairing" name as an argument.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put("pairing");
            // The builder starts from newGetRequest, and setRequestMethod("DELETE") switches it to
            // DELETE with the JSON array attached as its body.
            runnable = HttpConfig.newGetRequest()
                    .setRequestMethod("DELETE")
                    .setUrl(url)
                    .setPostJson(jsonArray)
                    .addHeader("Access-Token", XLinkUserManager.getInstance().getAccessToken())
                    .createHttpRunnable(String.class)
                    .setResponseConverter(new StringConverter());
        }else{
            runnable = new RestHttpRunnable<>(XLinkRestful.getApplicationApi().deleteDeviceSubscribedInfo(userId, deviceId, "pairing"));
        }
        return runnable;
    }

    @NotNull
    public HttpRunnable<DeviceApi.ListResponse<DeviceApi.DeviceInfo>> getDeviceSubscribedInfoList(int userId, @NotNull int... deviceIds){
        HttpRunnable<DeviceApi.ListResponse<DeviceApi.DeviceInfo>> runnable;
        if ((XLinkSDK.getConfig()).isUseJavaHttp()){
            String url = XLinkSDK.getConfig().getXLinkApiConfig().getServerHost().concat("/v2/user/").concat(String.valueOf(userId)).concat("/subscribe/infos");
            // org.json builds the array from the int[] element by element. For example, ids 3 and
            // 4 give {"device_list":[3,4]}.
            JSONArray jsonArray = new JSONArray(deviceIds);
            JSONObject requestJson = new JSONObject();
            requestJson.put("device_list", jsonArray);
            runnable = HttpConfig.newPostRequest()
                    .setRequestMethod("POST")
                    .setUrl(url)
                    .setPostJson(requestJson)
                    .addHeader("Access-Token", XLinkUserManager.getInstance().getAccessToken())
                    .createHttpRunnable(null)
                    .setResponseConverter(new HttpConvertable<DeviceApi.ListResponse<DeviceApi.DeviceInfo>>() {
                        @Override
                        public DeviceApi.ListResponse<DeviceApi.DeviceInfo> onResponseConvert(HttpRunnable<DeviceApi.ListResponse<DeviceApi.DeviceInfo>> httpRun, HttpResponse<DeviceApi.ListResponse<DeviceApi.DeviceInfo>> response, String result) {
                            // Captures ListResponse<DeviceInfo> so that Gson fills the list with
                            // DeviceInfo objects.
                            Type type = new TypeToken<DeviceApi.ListResponse<DeviceApi.DeviceInfo>>(){}.getType();
                            return GsonHelper.getDefaultGson().fromJson(result, type);
                        }
                    });
        }else{
            DeviceApi.QueryDeviceInfos queryDeviceInfos = new DeviceApi.QueryDeviceInfos();
            // The same int array is handed to the restful query object as deviceList.
            queryDeviceInfos.deviceList = deviceIds;
            runnable = new RestHttpRunnable<>(XLinkRestful.getApplicationApi().postQueryDeviceSubscribedInfos(userId, queryDeviceInfos));
        }
        return runnable;
    }

}
