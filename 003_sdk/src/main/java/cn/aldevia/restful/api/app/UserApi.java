/*
 * Retrofit service for refreshing tokens, reading user info, and reading and writing the user's
 * property document. Properties travel as raw JSON strings in both directions, so the caller
 * builds and parses them.
 */
package cn.aldevia.restful.api.app;

import com.google.gson.annotations.SerializedName;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface UserApi {

    /**
     * Posts the refresh token in the body and expects a new access and refresh token pair.
     */
    @POST("v2/user/token/refresh")
    Call<TokenRefreshResponse> refreshToken(@Body TokenRefreshRequest request);

    @GET("v2/user/{user_id}")
    Call<UserInfoResponse> getUserInfo(@Path("user_id") int userId);

    /**
     * The user's properties as raw JSON text.
     */
    @GET("v2/user/{user_id}/property")
    Call<String> getUserProperty(@Path("user_id") int userId);

    @POST("v2/user/{user_id}/property")
    Call<String> setUserProperty(@Path("user_id") int userId, @Body String json);

    class TokenRefreshRequest {
        @SerializedName("refresh_token")
        public String refreshToken;
    }

    class TokenRefreshResponse {
        @SerializedName("access_token")
        public String accessToken;
        @SerializedName("refresh_token")
        public String refreshToken;
        /**
         * expireIn is text here, while UserAuthApi.UserAuthResponse reads the same key as an int.
         */
        @SerializedName("expire_in")
        public String expireIn;
    }

    class UserInfoResponse {
    }
}
