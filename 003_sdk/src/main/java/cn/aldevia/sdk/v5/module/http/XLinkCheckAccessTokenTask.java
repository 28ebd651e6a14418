/*
 * Requests the user info for the uid stored in XLinkUserManager and refuses to start when no uid
 * above zero is stored. The uid is read again in provideApiCall, which the base execute runs after
 * the check.
 */
package cn.aldevia.sdk.v5.module.http;

import cn.aldevia.restful.api.app.UserApi;
import cn.aldevia.sdk.common.http.HttpRunnable;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.v5.manager.XLinkHttpProxy;
import cn.aldevia.sdk.v5.manager.XLinkUserManager;

import org.jetbrains.annotations.NotNull;

public class XLinkCheckAccessTokenTask extends XLinkHttpRequestTask<UserApi.UserInfoResponse> {
    private static final String TAG = "XLinkCheckAccessTokenTask";

    protected XLinkCheckAccessTokenTask(Builder builder) {
        super(builder);
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    @NotNull
    @Override
    protected HttpRunnable<UserApi.UserInfoResponse> provideApiCall() {
        int uid = XLinkUserManager.getInstance().getUid();
        return XLinkHttpProxy.getInstance().getUserInfo(uid);
    }

    @Override
    protected XLinkCoreException checkIsInvalidRequestParams() {
        int userId = XLinkUserManager.getInstance().getUid();
        if (userId <= 0) {
            return new XLinkCoreException("userId is not set", XLinkErrorCodes.PARAMS_NOT_EXIST);
        }
        return null;
    }

    @NotNull
    @Override
    protected String printResult(@NotNull UserApi.UserInfoResponse result) {
        // A fixed string replaces the default JSON dump, so the user info response is not written
        // to the log.
        return "check access token result";
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The constructor is private, so instances come only from newBuilder; no parameters are added
     * beyond the base builder's 15000 timeout.
     */
    public final static class Builder extends XLinkHttpRequestTask.Builder<XLinkCheckAccessTokenTask, XLinkCheckAccessTokenTask.Builder, UserApi.UserInfoResponse> {
        private Builder() {
        }

        @Override
        public XLinkCheckAccessTokenTask build() {
            return new XLinkCheckAccessTokenTask(this);
        }
    }
}
