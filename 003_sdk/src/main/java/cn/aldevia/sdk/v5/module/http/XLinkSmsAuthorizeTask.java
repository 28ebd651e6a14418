/*
 * Logs a user in with a phone number and SMS verification code as an authorization request task.
 * The overrides supply each step to the base authorize task. The parameter check requires a phone
 * and a corpId. The pre-call hook clears the current user and disconnects the cloud. The HTTP call
 * is built from the builder's fields, and a successful response is copied onto an XLinkUser. When
 * the task stops with a timeout error, the cloud connection manager is also disconnected before
 * the base stop handling runs.
 */
package cn.aldevia.sdk.v5.module.http;

import cn.aldevia.restful.api.app.UserAuthApi;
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

public class XLinkSmsAuthorizeTask extends XLinkAuthorizeRequestTask<UserAuthApi.UserSmsAuthResponse> {

    private static final String logTag = "XLinkSmsAuthorizeTask";

    XLinkSmsAuthorizeTask(Builder builder) {
        super(builder);
    }

    @Override
    public String getTaskName() {
        return logTag;
    }

    @Override
    protected XLinkCoreException checkIsInvalidRequestParams() {
        // The cast relies on getBuilder returning the Builder passed to the constructor, which can
        // only be this class's Builder.
        Builder checkBuilder = (Builder) getBuilder();
        // Only phone and corpId must be non-empty. verifyCode and phoneZone are not checked here,
        // so they can reach the request as null. corpId is held by the base builder.
        if(!StringUtil.isEmpty(checkBuilder.phone) && !StringUtil.isEmpty(checkBuilder.corpId) ) {
            return null;
        }else {
            return new XLinkCoreException("request phone and corpId params", XLinkErrorCodes.PARAMS_INVALID);
        }
    }

    @Override
    protected void processBeforeHttpCall() {
        // The previous user's state is cleared and the cloud link dropped before the new login
        // request, so the earlier session is not left running alongside the new one.
        XLinkUserManager.getInstance().cleanBeforeLogout();
        XLinkSDK.disconnectCloud();
    }

    @NotNull @Override
    protected HttpRunnable<UserAuthApi.UserSmsAuthResponse> provideApiCall() {
        Builder checkBuilder = (Builder) getBuilder();
        // The auth resource is read from the SDK config at call time, not from the builder.
        return XLinkHttpProxy.getInstance().authorizeSmsUser(checkBuilder.corpId, checkBuilder.phone,
                checkBuilder.verifyCode, checkBuilder.phoneZone, XLinkSDK.getConfig().getAuthResource());
    }

    @Override
    protected void getUserAuthorize(@NotNull UserAuthApi.UserSmsAuthResponse authResult,@NotNull XLinkUser user) {
        // Response fields map one to one onto the user. expireIn becomes the expired time, and
        // authorize becomes the auth string.
        user.setAccessToken(authResult.accessToken);
        user.setUid(authResult.userId);
        user.setRefreshToken(authResult.refreshToken);
        user.setAuthString(authResult.authorize);
        user.setExpiredTime(authResult.expireIn);
    }

    @Override
    public void onStop(Task<UserAuthApi.UserSmsAuthResponse> task, Result<UserAuthApi.UserSmsAuthResponse> result) {
        // Only an error whose wrapped code is TASK_TIMEOUT triggers the extra disconnect. Success
        // and every other error go straight to the base handling.
        if(result.error != null && XLinkErrorCodeHelper.wrapXLinkCoreException(result.error).getErrorCode() == XLinkErrorCodes.TASK_TIMEOUT) {
            XLinkCloudConnectionManager.getInstance().disconnect();
        }
        super.onStop(task, result);
    }

    public static Builder newBuilder() {
        return new Builder();
    }
    public static class Builder extends XLinkAuthorizeRequestTask.Builder<XLinkSmsAuthorizeTask, Builder, UserAuthApi.UserSmsAuthResponse> {
        /**
         * All three fields start as null. The setters are annotated NotNull, but nothing in this
         * builder rejects a null argument.
         */
        String phone = null;
        String verifyCode = null;
        String phoneZone = null;
        public Builder setPhone(@NotNull String phone) {
            this.phone = phone;
            return this;
        }

        public Builder setVerifyCode(@NotNull String verifyCode) {
            this.verifyCode = verifyCode;
            return this;
        }

        public Builder setPhoneZone(@NotNull String phoneZone) {
            this.phoneZone = phoneZone;
            return this;
        }

        @Override
        public XLinkSmsAuthorizeTask build() {
            return new XLinkSmsAuthorizeTask(this);
        }

    }
}
