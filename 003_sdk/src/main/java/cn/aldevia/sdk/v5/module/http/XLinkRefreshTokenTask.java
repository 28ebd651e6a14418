/*
 * Exchanges a refresh token for new tokens, taking its inputs from an XLinkUser held on the
 * builder. As an authorize task, the new credentials are saved to XLinkUserManager on success. Its
 * builder turns off waiting for the cloud connection, so the result is set without waiting for a
 * reconnect.
 */
package cn.aldevia.sdk.v5.module.http;

import cn.aldevia.restful.api.app.UserApi;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.http.HttpRunnable;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.v5.manager.XLinkHttpProxy;
import cn.aldevia.sdk.v5.manager.XLinkUser;

import org.jetbrains.annotations.NotNull;

public class XLinkRefreshTokenTask extends XLinkAuthorizeRequestTask<UserApi.TokenRefreshResponse> {
    private static final String TAG = "XLinkRefreshTokenTask";

    protected XLinkRefreshTokenTask(Builder builder) {
        super(builder);
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    @NotNull
    @Override
    protected HttpRunnable<UserApi.TokenRefreshResponse> provideApiCall() {
        Builder builder = (Builder) getBuilder();
        return XLinkHttpProxy.getInstance().refreshToken(builder.user.getRefreshToken());
    }

    @Override
    protected XLinkCoreException checkIsInvalidRequestParams() {
        Builder builder = (Builder) getBuilder();
        // All three are required: the refresh token is sent, and the auth string and uid are what
        // getUserAuthorize copies from the builder into the saved user.
        if (StringUtil.isEmpty(builder.user.getRefreshToken())
                || StringUtil.isEmpty(builder.user.getAuthString())
                || builder.user.getUid() <= 0) {
            return new XLinkCoreException("refresh token is null", XLinkErrorCodes.PARAMS_NOT_EXIST);
        }
        return null;
    }

    @Override
    protected void getUserAuthorize(@NotNull UserApi.TokenRefreshResponse result, @NotNull XLinkUser user) {
        Builder builder = (Builder) getBuilder();
        user.setRefreshToken(result.refreshToken);
        user.setAccessToken(result.accessToken);
        user.setUid(builder.user.getUid());
        user.setAuthString(builder.user.getAuthString());
        try {
            // expireIn is a string; if it is not a number, for example empty or null, the builder
            // user's old expiry is kept.
            user.setExpiredTime(Integer.parseInt(result.expireIn));
        } catch (NumberFormatException e) {
            user.setExpiredTime(builder.user.getExpiredTime());
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public final static class Builder extends XLinkAuthorizeRequestTask.Builder<XLinkRefreshTokenTask, XLinkRefreshTokenTask.Builder, UserApi.TokenRefreshResponse> {
        private XLinkUser user = new XLinkUser();

        private Builder() {
            // The parent builder set 30000; this puts it back to 15000.
            setTimeout(15000);
            setWaitingCMConnected(false);
        }

        @Deprecated
        @Override
        public Builder setCorpId(String corpId) {
            return super.setCorpId(corpId);
        }

        public Builder setRefreshToken(@NotNull String refreshToken) {
            user.setRefreshToken(refreshToken);
            return this;
        }

        public Builder setUserId(int userId) {
            user.setUid(userId);
            return this;
        }

        public Builder setAuthString(@NotNull String authString) {
            user.setAuthString(authString);
            return this;
        }

        /**
         * Replaces the builder's user object, so values from earlier setRefreshToken, setUserId or
         * setAuthString calls are dropped, and later ones write into the given object.
         */
        public Builder setXLinkUser(@NotNull XLinkUser user) {
            this.user = user;
            return this;
        }

        @Override
        public XLinkRefreshTokenTask build() {
            return new XLinkRefreshTokenTask(this);
        }
    }
}
