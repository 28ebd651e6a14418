/*
 * Logs a user in with a phone number or email address plus a password, as an authorization request
 * task. The overrides supply each step to the base authorize task. The parameter check requires a
 * password, a corpId, and at least one of phone or email. The pre-call hook clears the current
 * user and disconnects the cloud. The HTTP call sends every identity field the builder holds, and
 * the response tokens, uid and expiry are copied onto an XLinkUser. A timeout error on stop
 * additionally disconnects the cloud connection manager before the base stop handling.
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

public class XLinkUserAuthorizeTask extends XLinkAuthorizeRequestTask<UserAuthApi.UserAuthResponse> {

    private static final String logTag = "XLinkUserAuthorizeTask";

    Builder builder = null;
    public XLinkUserAuthorizeTask(Builder builder) {
        super(builder);
        this.builder = builder;
    }

    @Override
    public String getTaskName() {
        return logTag;
    }

    @Override
    protected XLinkCoreException checkIsInvalidRequestParams() {
        // Valid when either phone or email is non-empty, together with a password and a corpId.
        // For example, phone "123" with an empty email passes, but an empty phone, empty email and
        // a set password fails.
        if((StringUtil.isEmpty(builder.phone) && StringUtil.isEmpty(builder.email)) || StringUtil.isEmpty(builder.password)
                || StringUtil.isEmpty(builder.corpId)) {
            return new XLinkCoreException("phone or email or password is null", XLinkErrorCodes.PARAMS_NOT_EXIST);
        }else {
            return null;
        }
    }

    @Override
    protected void processBeforeHttpCall() {
        // Clearing the user and dropping the cloud link before the request means the old session
        // is gone even if this login fails.
        XLinkUserManager.getInstance().cleanBeforeLogout();
        XLinkSDK.disconnectCloud();
    }

    @NotNull @Override
    protected HttpRunnable<UserAuthApi.UserAuthResponse> provideApiCall() {
        // Phone, phone zone and email are all passed through. If both phone and email were set,
        // both reach the request.
        return XLinkHttpProxy.getInstance().authorizeUser(builder.corpId, builder.phone, builder.phoneZone, builder.email, builder.password, XLinkSDK.getConfig().getAuthResource());
    }

    @Override
    protected void getUserAuthorize(@NotNull UserAuthApi.UserAuthResponse result, @NotNull XLinkUser user) {
        // Each response field is copied onto the user, and expireIn becomes the expired time.
        user.setAuthString(result.authorize);
        user.setAccessToken(result.accessToken);
        user.setRefreshToken(result.refreshToken);
        user.setUid(result.userId);
        user.setExpiredTime(result.expireIn);
    }

    @Override
    public void onStop(Task<UserAuthApi.UserAuthResponse> task, Result<UserAuthApi.UserAuthResponse> result) {
        // Only a TASK_TIMEOUT error causes the extra disconnect. Success and other errors go
        // straight to the base handling.
        if(result.error != null && XLinkErrorCodeHelper.wrapXLinkCoreException(result.error).getErrorCode() == XLinkErrorCodes.TASK_TIMEOUT) {
            XLinkCloudConnectionManager.getInstance().disconnect();
        }
        super.onStop(task, result);
    }

    public static Builder newBuilder() {
        return new Builder();
    }
    public final static class Builder extends XLinkAuthorizeRequestTask.Builder<XLinkUserAuthorizeTask,Builder,UserAuthApi.UserAuthResponse> {
        String phone;
        String email;
        String password;
        String phoneZone;

        /**
         * setPhone and setEmail both overwrite password, so when both are called the password from
         * the later call is the one sent.
         */
        public Builder setPhone(String phone, String password) {
            this.phone = phone;
            this.password = password;
            return this;
        }
        public Builder setEmail(String email, String password) {
            this.email = email;
            this.password = password;
            return this;
        }
        /**
         * Optional and not validated. It is sent together with the phone.
         */
        public Builder setPhoneZone(String phoneZone) {
            this.phoneZone = phoneZone;
            return this;
        }

        @Override
        public XLinkUserAuthorizeTask build() {
            return new XLinkUserAuthorizeTask(this);
        }
    }
}
