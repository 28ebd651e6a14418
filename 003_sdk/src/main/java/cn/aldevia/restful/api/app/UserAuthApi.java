/*
 * Retrofit service for signing in by password or by SMS verification code; each request sends
 * corp_id along with the credentials. Gson leaves unset String fields out by default, so one
 * password request class serves sign-in by phone plus phone_zone or by email.
 */
package cn.aldevia.restful.api.app;

import com.google.gson.annotations.SerializedName;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface UserAuthApi {

    @POST("v2/user_auth")
    Call<UserAuthResponse> authorizeUser(@Body UserAuthRequest request);

    @POST("v2/user_auth_sms")
    Call<UserSmsAuthResponse> authorizeSmsUser(@Body UserSmsAuthRequest request);

    class UserAuthRequest {
        @SerializedName("corp_id")
        public String corpId;
        public String phone;
        @SerializedName("phone_zone")
        public String phoneZone;
        public String email;
        public String password;
        public String resource;
    }

    class UserSmsAuthRequest {
        @SerializedName("corp_id")
        public String corpId;
        public String phone;
        @SerializedName("phone_zone")
        public String phoneZone;
        /**
         * The SMS code is sent under the key verifycode, the field's own name.
         */
        public String verifycode;
        public String resource;
    }

    /**
     * A signed-in user: authorize is the cloud login string.
     */
    class UserAuthResponse {
        public String authorize;
        @SerializedName("access_token")
        public String accessToken;
        @SerializedName("refresh_token")
        public String refreshToken;
        @SerializedName("user_id")
        public int userId;
        /**
         * A reply without expire_in leaves this 0.
         */
        @SerializedName("expire_in")
        public int expireIn;
    }

    /**
     * Adds no fields, so an SMS sign-in reads exactly like a password sign-in.
     */
    class UserSmsAuthResponse extends UserAuthResponse {
    }
}
