package cn.aldevia.restful;

/**
 * The user's tokens as the REST client reads and refreshes them.
 */
public interface XLinkAuthProvider {

    String getAccessToken();

    void setAccessToken(String accessToken);

    String getRefreshToken();

    void setRefreshToken(String refreshToken);

    int getExpiredTime();

    int getAppId();

    /**
     * Called when the access token has expired and could not be refreshed.
     */
    void onReauthorization();
}
