/*
 * Finishes closing one device's cloud session after the core SDK replies, finding the device in
 * XLinkDeviceManager by the tag given to setDeviceTag, which must be set before the request runs.
 * On success it clears the device's pending close callback, reports the closed session and
 * releases it. On failure it only releases the session. If the device is no longer held by the
 * manager, nothing happens.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;

import org.jetbrains.annotations.NotNull;

class CloudCloseSessionCallback implements XLinkCoreSDK.Callback {
    static final String TAG = "CloudCloseSessionCallback";

    String deviceTag;

    void setDeviceTag(@NotNull String deviceTag) {
        this.deviceTag = deviceTag;
    }


    public void handleCloseSuccess(XLinkCoreDevice xLinkCoreDevice) {
        XLinkInnerDevice device = XLinkDeviceManager.getInstance().getInnerDevice(deviceTag);
        if (device != null) {
            XLog.d(TAG, "close cloud session success and changed to DISCONNECTED:" + deviceTag);
            device.mCloudCloseCallback = null;
            XLinkDeviceManager.getInstance().onCloudSessionClosed(device);
            XLinkDeviceManager.getInstance().releaseCloudSession(deviceTag);
        }
    }

    @Override
    public void onFail(XLinkCoreException e) {
        if (XLinkDeviceManager.getInstance().getInnerDevice(deviceTag) != null) {
            XLinkDeviceManager.getInstance().releaseCloudSession(deviceTag);
        }
    }

    @Override
    public void onSuccess(Object o) {
        handleCloseSuccess((XLinkCoreDevice) o);
    }
}
