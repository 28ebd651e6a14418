/*
 * Sends a device-sharing request to the platform's application API as an authorized HTTP task. A
 * caller obtains a Builder from newBuilder, sets the device, target user, mode, authority and
 * expiry, then calls build, which checks the openId settings and forces the timeout. The task
 * copies the builder's values once. createCall turns them into a ShareDeviceRequest,
 * handleResponse only logs the reply, and onRetry stops retries for structured API errors.
 */
package cn.aldevia.sdk.v5.module.share;

import cn.aldevia.restful.XLinkRestful;
import cn.aldevia.restful.XLinkRestfulEnum;
import cn.aldevia.restful.XLinkRestfulError;
import cn.aldevia.restful.api.app.DeviceApi;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.v5.model.XDevice;
import cn.aldevia.sdk.v5.module.http.XLinkAuthorizedHttpTask;

import retrofit2.Call;

/**
 * <p>Description: 建立设备共享的请求任务</p>
 */
class XLinkShareDeviceRestfulTask extends XLinkAuthorizedHttpTask<DeviceApi.ShareDeviceResponse> {


    private XDevice device;
    private String account;
    /**
     * Copied from the builder, where it defaults to 7200 unless setExpired is called.
     */
    private int expire;
    private XLinkRestfulEnum.ShareMode mode;
    private int uid;
    private String openId;
    private XLinkRestfulEnum.UserSource openIdSource;
    private XLinkRestfulEnum.DeviceAuthority authority;
    private String extendString;


    /**
     * Takes a snapshot of the builder's fields, so setter calls made on the builder after build do
     * not reach this task.
     */
    protected XLinkShareDeviceRestfulTask(Builder builder) {
        super(builder);
        device = builder.device;
        account = builder.account;
        expire = builder.expired;
        mode = builder.mode;
        uid = builder.uid;
        openId = builder.openId;
        openIdSource = builder.openIdSource;
        authority = builder.authority;
        extendString = builder.extendString;
    }

    @Override
    protected Call<DeviceApi.ShareDeviceResponse> createCall() {
        DeviceApi.ShareDeviceRequest request = new DeviceApi.ShareDeviceRequest();
        request.authority = authority;
        request.mode = mode;
        request.userId = uid;
        request.expire = expire;
        request.deviceId = device.getDeviceId();
        request.user = account;
        request.extend = extendString;
        request.openId = openId;
        request.openIdSource = openIdSource;
        // The logged request contains the account and openId as they are set.
        XLog.d("XLinkShareDeviceRestful", "share device:" + request.toString());
        return XLinkRestful.getApplicationApi().shareDevice(request);
    }

    @Override
    protected void handleResponse(DeviceApi.ShareDeviceResponse response) {
        XLog.d("XLinkShareDeviceRestful", "onGetApiResult: " + response);
    }

    @Override
    public boolean onRetry(Task.Result<DeviceApi.ShareDeviceResponse> result) {
        if (result.error != null && result.error instanceof XLinkRestfulError.ErrorWrapper.Error) {
            return false;
        }
        return super.onRetry(result);
    }


    public static final class Builder extends XLinkAuthorizedHttpTask.Builder<XLinkShareDeviceRestfulTask, Builder, DeviceApi.ShareDeviceResponse> {
        private XDevice device;
        private String account;
        private int expired = 7200;
        private XLinkRestfulEnum.ShareMode mode;
        private int uid;
        private String openId;
        private XLinkRestfulEnum.UserSource openIdSource;
        private XLinkRestfulEnum.DeviceAuthority authority;
        private String extendString;

        /**
         * Private, so newBuilder is the only way to get a Builder.
         */
        private Builder() {
        }

        public Builder setXDevice(XDevice device) {
            this.device = device;
            return this;
        }

        public Builder setUid(int uid) {
            this.uid = uid;
            return this;
        }

        public Builder setOpenId(String openId) {
            this.openId = openId;
            return this;
        }

        public Builder setOpenIdSource(XLinkRestfulEnum.UserSource openIdSource) {
            this.openIdSource = openIdSource;
            return this;
        }

        public Builder setExtendString(String extendString) {
            this.extendString = extendString;
            return this;
        }

        public Builder setAccount(String account) {
            this.account = account;
            return this;
        }

        public Builder setExpired(int expire) {
            this.expired = expire;
            return this;
        }

        public Builder setMode(XLinkRestfulEnum.ShareMode mode) {
            this.mode = mode;
            return this;
        }

        public Builder setAuthority(XLinkRestfulEnum.DeviceAuthority authority) {
            this.authority = authority;
            return this;
        }

        @Override
        public XLinkShareDeviceRestfulTask build() {
            // Runs inside build, so it replaces any timeout set on this builder earlier.
            setTimeout(0);
            // An openId set without a source is rejected, while a source set without an openId
            // passes this check.
            if (StringUtil.isNotEmpty(openId) && openIdSource == null) {
                throw new IllegalArgumentException("please setOpenIdSource");
            }
            return new XLinkShareDeviceRestfulTask(this);
        }


    }


    public static Builder newBuilder() {
        return new Builder();
    }
}
