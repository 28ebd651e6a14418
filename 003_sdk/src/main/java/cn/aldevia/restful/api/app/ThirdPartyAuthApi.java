/*
 * Retrofit service that signs in a user from an outside account source by open id and access
 * token. Its reply carries the same fields as a password sign-in, because AuthResponse extends
 * UserAuthApi.UserAuthResponse.
 */
package cn.aldevia.restful.api.app;

import cn.aldevia.restful.XLinkRestfulEnum;

import com.google.gson.annotations.SerializedName;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ThirdPartyAuthApi {

    @POST("v2/user_auth_third")
    Call<AuthResponse> authorizeThirdPartyUser(@Body AuthRequest request);

    class AuthRequest {
        @SerializedName("corp_id")
        public String corpId;
        @SerializedName("open_id")
        public String openId;
        @SerializedName("access_token")
        public String accessToken;
        public String name;
        /**
         * Written by whatever adapter Gson has registered for UserSource.
         */
        public XLinkRestfulEnum.UserSource source;
        public String resource;
    }

    class AuthResponse extends UserAuthApi.UserAuthResponse {
    }
}
