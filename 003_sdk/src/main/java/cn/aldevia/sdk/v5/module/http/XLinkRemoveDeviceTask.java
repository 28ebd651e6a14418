/*
 * Unsubscribes a user from one device and, on success, removes the device from the SDK's device
 * manager. execute replaces the base flow with its own checks: the device is present, its product
 * id is not empty, its device id is not zero, and a user id above zero comes from the builder or
 * else from XLinkUserManager. When a pairing session for the device's MAC address is valid, the
 * subscribed info is first removed through XLinkUserManager. The base HTTP flow runs only after
 * that succeeds. onRetry ends the task without retrying for a missing device, a zero id, or a user
 * with no such subscription.
 */
package cn.aldevia.sdk.v5.module.http;

import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.common.http.HttpRunnable;
import cn.aldevia.sdk.common.http.SimpleHttpCallback;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.inner.CoreDeviceHelper;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.v5.manager.XLinkHttpProxy;
import cn.aldevia.sdk.v5.manager.XLinkUserManager;
import cn.aldevia.sdk.v5.model.XDevice;
import cn.aldevia.sdk.v5.module.main.XLinkSDK;

import org.jetbrains.annotations.NotNull;

public class XLinkRemoveDeviceTask extends XLinkHttpRequestTask<String> {
    private static final String TAG = "XLinkRemoveDeviceTask";

    private XDevice device;
    private int userId;

    protected XLinkRemoveDeviceTask(Builder builder) {
        super(builder);
        device = builder.device;
        userId = builder.userId;
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    @Override
    public void execute() throws Exception {
        // A failed check has already called setError, so nothing more is done here.
        if (validateParams()) {
            executeWithPairingCleanup();
        }
    }

    private boolean validateParams() {
        if (device == null) {
            setError(new XLinkCoreException("xDevice is null", XLinkErrorCodes.DEVICE_FAIL_DEVICE_NOT_EXIST));
            return false;
        } else if (StringUtil.isEmpty(device.getProductId())) {
            setError(new XLinkCoreException("productId is empty", XLinkErrorCodes.PARAMS_NOT_EXIST));
            return false;
        } else if (device.getDeviceId() == 0) {
            setError(new XLinkCoreException("invalid device id", XLinkErrorCodes.DEVICE_FAIL_DEVICE_ID_IS_ZERO));
            return false;
        } else if (resolveUserId()) {
            return true;
        }
        // Reached only when resolveUserId fails, so userId now holds the stored uid rather than
        // the builder's value, for example invalid userId:0.
        setError(new XLinkCoreException("invalid userId:" + userId, XLinkErrorCodes.PARAMS_INVALID));
        return false;
    }

    private boolean resolveUserId() {
        if (userId <= 0) {
            userId = XLinkUserManager.getInstance().getUid();
        }
        return userId > 0;
    }

    private void executeWithPairingCleanup() throws Exception {
        XLog.d(TAG, "removing device pairing info: " + device.getMacAddress());
        // Pairing info is removed before the unsubscribe call, so a failure there ends the task
        // through setError and the unsubscribe request is never sent.
        boolean isPairing = CoreDeviceHelper.isPairingSessionValid(device.getMacAddress());
        if (isPairing) {
            XLinkUserManager.getInstance().removeDeviceSubscribedInfo(XLinkUserManager.checkUserId(-1), device.getDeviceId(), device.getMacAddress(), new SimpleHttpCallback() {
                @Override
                public void onSuccess(Object result) {
                    try {
                        XLog.d(TAG, "remove device pairing info success, now unsubscribe device: " + device.getMacAddress());
                        // Calls the parent's execute, not this class's override, so the validation
                        // and the pairing step do not run a second time.
                        XLinkRemoveDeviceTask.super.execute();
                    } catch (Exception e) {
                        setError(e);
                    }
                }

                @Override
                public void onError(int statusCode, Throwable error) {
                    setError(error);
                }
            });
        } else {
            super.execute();
        }
    }

    @NotNull
    @Override
    protected HttpRunnable<String> provideApiCall() {
        return XLinkHttpProxy.getInstance().unsubscribeDevices(userId, device.getDeviceId());
    }

    @Override
    protected boolean interruptApiResult(@NotNull String result) {
        // The device is dropped locally before the result is set; returning the parent's false
        // lets the base callback call setResult.
        XLinkSDK.getDeviceManager().removeDevice(device);
        return super.interruptApiResult(result);
    }

    @Override
    public boolean onRetry(Task.Result<String> result) {
        if (result.error != null) {
            int errorCode = XLinkErrorCodeHelper.getErrorCodeFromException(result.error);
            switch (errorCode) {
                case XLinkErrorCodes.DEVICE_FAIL_DEVICE_NOT_EXIST:
                case XLinkErrorCodes.DEVICE_FAIL_DEVICE_ID_IS_ZERO:
                    return false;
                case XLinkErrorCodes.ERROR_API_USER_HAVE_NO_SUBSCRIBE_DEVICE:
                    // A missing subscription ends the task with a null result and no retry.
                    // interruptApiResult is not reached on this error path, so the local device is
                    // not removed.
                    setResult(null, true);
                    return false;
            }
        }
        // Other errors, including PARAMS_INVALID from the checks above, go through the base retry
        // rules.
        return super.onRetry(result);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public final static class Builder extends XLinkHttpRequestTask.Builder<XLinkRemoveDeviceTask, XLinkRemoveDeviceTask.Builder, String> {
        private XDevice device;
        private int userId;

        private Builder() {
            // Raises the base builder's 15000 default to 30000.
            setTimeout(30000);
        }

        public Builder setUserId(int val) {
            userId = val;
            return this;
        }

        public Builder setXDevice(XDevice xDevice) {
            device = xDevice;
            return this;
        }

        @Override
        public XLinkRemoveDeviceTask build() {
            return new XLinkRemoveDeviceTask(this);
        }
    }
}
