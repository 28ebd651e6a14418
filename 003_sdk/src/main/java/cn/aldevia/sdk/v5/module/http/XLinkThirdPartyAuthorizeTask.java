/*
 * Logs a user in with a third-party openId and access token as an authorization request task. The
 * overrides supply each step to the base authorize task. The parameter check requires openId,
 * accessToken, corpId and a source. The pre-call hook clears the current user and disconnects the
 * cloud. The HTTP call passes the builder's fields plus the configured auth resource, and the
 * response tokens, uid and expiry are copied onto an XLinkUser. A timeout error on stop also
 * disconnects the cloud connection manager before the base stop handling runs.
 */
package cn.aldevia.sdk.v5.module.http;

import cn.aldevia.restful.XLinkRestfulEnum;
import cn.aldevia.restful.api.app.ThirdPartyAuthApi;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.http.HttpRunnable;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.v5.manager.XLinkCloudConnectionManager;
import cn.aldevia.sdk.v5.manager.XLinkHttpProxy;
import cn.aldevia.sdk.v5.manager.XLinkUser;
import cn.aldevia.sdk.v5.manager.XLinkUserManager;
import cn.aldevia.sdk.v5.module.main.XLinkSDK;

import org.jetbrains.annotations.NotNull;

public class XLinkThirdPartyAuthorizeTask extends XLinkAuthorizeRequestTask<ThirdPartyAuthApi.AuthResponse> {
    private static final String logTag = "XLinkThirdPartyAuthorizeTask";
    /**
     * Keeps its own typed reference to the builder so the checks and the call can read its fields
     * without casting.
     */
    Builder builder = null;
    public XLinkThirdPartyAuthorizeTask(Builder builder) {
        super(builder);
        this.builder = builder;
    }

    @Override
    public String getTaskName() {
        return logTag;
    }

    @Override
    protected XLinkCoreException checkIsInvalidRequestParams() {
        // All of openId, accessToken and corpId must be non-empty, and a source must be set. name
        // is optional and is sent as-is, possibly null.
        if((StringUtil.isEmpty(builder.openId) || StringUtil.isEmpty(builder.accessToken))
                || StringUtil.isEmpty(builder.corpId) || builder.source == null) {
            return new XLinkCoreException("accessToken or openId or corpId or source is null", XLinkErrorCodes.PARAMS_NOT_EXIST);
        }else {
            return null;
        }
    }

    @Override
    protected void processBeforeHttpCall() {
        // The current user is cleared and the cloud disconnected before the request, so a failed
        // third-party login still leaves no previous session active.
        XLinkUserManager.getInstance().cleanBeforeLogout();
        XLinkSDK.disconnectCloud();
    }

    @NotNull @Override
    protected HttpRunnable<ThirdPartyAuthApi.AuthResponse> provideApiCall() {
        // source.getValue() is sent rather than the enum itself. The auth resource comes from the
        // SDK config at call time.
        return XLinkHttpProxy.getInstance().authorizeThirdPartUser(builder.corpId, builder.openId,
                builder.accessToken, builder.name, builder.source.getValue(), XLinkSDK.getConfig().getAuthResource());
    }

    @Override
    protected void getUserAuthorize(@NotNull ThirdPartyAuthApi.AuthResponse result,@NotNull XLinkUser user) {
        // Copies tokens, uid, auth string and expiry from the response onto the user object handed
        // in by the base task.
        user.setAccessToken(result.accessToken);
        user.setRefreshToken(result.refreshToken);
        user.setUid(result.userId);
        user.setAuthString(result.authorize);
        user.setExpiredTime(result.expireIn);
    }

    @Override
    public void onStop(Task<ThirdPartyAuthApi.AuthResponse> task, Result<ThirdPartyAuthApi.AuthResponse> result) {
        // Only a TASK_TIMEOUT error triggers the extra cloud disconnect. All other results go
        // straight to the base onStop.
        if(result.error != null && XLinkErrorCodeHelper.wrapXLinkCoreException(result.error).getErrorCode() == XLinkErrorCodes.TASK_TIMEOUT) {
            XLinkCloudConnectionManager.getInstance().disconnect();
        }
        super.onStop(task, result);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public final static class Builder extends XLinkAuthorizeRequestTask.Builder<XLinkThirdPartyAuthorizeTask,Builder,ThirdPartyAuthApi.AuthResponse> {
        String openId;
        String accessToken;
        /**
         * Defaults to OTHER, and setSource ignores null, so the source stays non-null unless the
         * field is written directly.
         */
        XLinkRestfulEnum.UserSource source = XLinkRestfulEnum.UserSource.OTHER;
        String name;

        private Builder() {
        }

        public Builder setOpenId(String openId) {
            this.openId = openId;
            return this;
        }
        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;

            return this;
        }
        @Deprecated
        public Builder setOpenId(String openId, String accessToken) {
            this.accessToken = accessToken;
            this.openId = openId;
            return this;
        }
        public Builder setSource(XLinkRestfulEnum.UserSource source) {
            if(source != null) {
                this.source = source;
            }
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public XLinkThirdPartyAuthorizeTask build() {
            return new XLinkThirdPartyAuthorizeTask(this);
        }
    }
}
