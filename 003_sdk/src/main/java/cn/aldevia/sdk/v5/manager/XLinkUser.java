/*
 * Holds one user's cloud credentials (access and refresh tokens, an authorization string, an
 * expiry value and a numeric user id) and hands them to the REST layer as an XLinkAuthProvider.
 * Values can be set one by one or loaded from JSON. toJson writes the same five fields back in the
 * form that updateFromJson and the String constructor read.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.restful.XLinkAuthProvider;
import cn.aldevia.sdk.common.JsonBuilder;
import cn.aldevia.sdk.common.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class XLinkUser implements XLinkAuthProvider {

    private static final String JSON_FIELD_ACCESS_TOKEN = "access_token";
    private static final String JSON_FIELD_REFRESH_TOKEN = "refresh_token";
    private static final String JSON_FIELD_AUTHORIZE = "authorize";
    private static final String JSON_FIELD_EXPIRE_IN = "expire_in";
    private static final String JSON_FIELD_USER_ID = "user_id";
    private String mAccessToken;
    private String mRefreshToken;
    private String mAuthString;
    private int mExpiredTime;
    private int mUid;


    public XLinkUser() {
    }

    /**
     * Throws unless updateFromJson parsed the string, including both numbers, so an instance built
     * this way holds parsed expiry and user id values.
     */
    public XLinkUser(@NotNull String userJsonString) throws IllegalArgumentException {
        if (!updateFromJson(userJsonString)) {
            throw new IllegalArgumentException("can't convert error json string to a xlinkUser");
        }
    }

    @Override
    public String getAccessToken() {
        return mAccessToken;
    }

    @Override
    public String getRefreshToken() {
        return mRefreshToken;
    }

    @Override
    public void setAccessToken(String accessToken) {
        mAccessToken = StringUtil.wrapEmptyString(accessToken);
    }

    @Override
    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    /**
     * Does nothing for a bare user; XLinkUserManager calls it and then runs its own token-expiry
     * logout.
     */
    @Override
    public void onReauthorization() {

    }

    /**
     * The app id given to the REST layer is the same stored value that getUid returns.
     */
    @Override
    public int getAppId() {
        return mUid;
    }

    @Override
    public int getExpiredTime() {
        return mExpiredTime;
    }

    public void setExpiredTime(int mExpiredTime) {
        this.mExpiredTime = mExpiredTime;
    }

    public String getAuthString() {
        return mAuthString;
    }

    public void setAuthString(String mAuthString) {
        this.mAuthString = StringUtil.wrapEmptyString(mAuthString);
    }

    public int getUid() {
        return mUid;
    }

    public void setUid(int mUid) {
        this.mUid = mUid;
    }

    @NotNull
    public String toJson() {
        JsonBuilder builder = new JsonBuilder();
        builder.put(JSON_FIELD_ACCESS_TOKEN, StringUtil.wrapEmptyString(mAccessToken))
                .put(JSON_FIELD_REFRESH_TOKEN, StringUtil.wrapEmptyString(mRefreshToken))
                .put(JSON_FIELD_AUTHORIZE, StringUtil.wrapEmptyString(mAuthString))
                .put(JSON_FIELD_EXPIRE_IN, String.valueOf(mExpiredTime))
                .put(JSON_FIELD_USER_ID, String.valueOf(mUid));
        return builder.toString();
    }

    /**
     * Fields are assigned only after all five are read and both numbers parsed, so a false return
     * leaves the old values in place. A missing token or authorize field becomes null. A missing
     * or non-numeric expire_in or user_id throws NumberFormatException. A value stored as a JSON
     * number fails the String cast, so "expire_in":"7200" parses but "expire_in":7200 returns
     * false.
     */
    public boolean updateFromJson(@NotNull String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            Map jsonMap = jsonObject.toMap();
            String accessToken = (String) jsonMap.get(JSON_FIELD_ACCESS_TOKEN);
            String refreshToken = (String) jsonMap.get(JSON_FIELD_REFRESH_TOKEN);
            String authString = (String) jsonMap.get(JSON_FIELD_AUTHORIZE);
            int expiredTime = Integer.valueOf((String) jsonMap.get(JSON_FIELD_EXPIRE_IN));
            int uid = Integer.valueOf((String) jsonMap.get(JSON_FIELD_USER_ID));
            mAccessToken = accessToken;
            mRefreshToken = refreshToken;
            mAuthString = authString;
            mExpiredTime = expiredTime;
            mUid = uid;
            return true;
        } catch (JSONException | NumberFormatException | ClassCastException e) {
        }
        return false;
    }
}
