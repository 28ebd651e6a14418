/*
 * Requests the devices subscribed by a user, passing a version that defaults to 0. When the
 * builder's userId is not above zero, the uid stored in XLinkUserManager is used instead. The task
 * fails with PARAMS_NOT_EXIST if that uid is not above zero either.
 */
package cn.aldevia.sdk.v5.module.http;

import cn.aldevia.restful.api.app.DeviceApi;
import cn.aldevia.sdk.common.http.HttpRunnable;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.v5.manager.XLinkHttpProxy;
import cn.aldevia.sdk.v5.manager.XLinkUserManager;

import org.jetbrains.annotations.NotNull;

public class XLinkGetDeviceListTask extends XLinkHttpRequestTask<DeviceApi.SubscribeDevicesResponse> {
    private static final String TAG = "XLinkGetDeviceListTask";

    private int userId;
    private int version;

    protected XLinkGetDeviceListTask(Builder builder) {
        super(builder);
        this.userId = builder.userId;
        this.version = builder.version;
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    @NotNull
    @Override
    protected HttpRunnable<DeviceApi.SubscribeDevicesResponse> provideApiCall() {
        // userId is already resolved here, because the base execute runs
        // checkIsInvalidRequestParams, which may overwrite it, before provideApiCall.
        return XLinkHttpProxy.getInstance().getSubseribedDevices(userId, version);
    }

    @Override
    protected XLinkCoreException checkIsInvalidRequestParams() {
        // Example: built with setUserId(0) while the manager holds uid 42, the request goes out
        // for 42. With uid 0 stored as well, the error reads invalid userId:0.
        if (userId <= 0) {
            userId = XLinkUserManager.getInstance().getUid();
            if (userId <= 0) {
                return new XLinkCoreException("invalid userId:" + userId, XLinkErrorCodes.PARAMS_NOT_EXIST);
            }
        }
        return null;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends XLinkHttpRequestTask.Builder<XLinkGetDeviceListTask, Builder, DeviceApi.SubscribeDevicesResponse> {
        private int userId;
        private int version = 0;

        protected Builder() {
        }

        public Builder setUserId(int val) {
            userId = val;
            return this;
        }

        public Builder setVersion(int version) {
            this.version = version;
            return this;
        }

        @Override
        public XLinkGetDeviceListTask build() {
            return new XLinkGetDeviceListTask(this);
        }
    }
}
