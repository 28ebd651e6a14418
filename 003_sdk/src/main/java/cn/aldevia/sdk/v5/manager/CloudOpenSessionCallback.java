/*
 * Finishes opening one device's cloud session after the core SDK replies, finding the device in
 * XLinkDeviceManager by the tag given to setDeviceTag before the request runs. On success it
 * clears the device's pending open callback, reports the session as opened and may then start a
 * local connection. On failure it marks the session closed and releases it. If the device is no
 * longer held by the manager, both paths skip it.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;

import org.jetbrains.annotations.NotNull;

class CloudOpenSessionCallback implements XLinkCoreSDK.Callback {
    static final String TAG = "CloudOpenSessionCallback";

    String deviceTag;

    protected void setDeviceTag(@NotNull String deviceTag) {
        this.deviceTag = deviceTag;
    }


    public void handleOpenSuccess(XLinkCoreDevice xLinkCoreDevice) {
        XLinkInnerDevice device = XLinkDeviceManager.getInstance().getInnerDevice(deviceTag);
        if (device != null) {
            XLog.d(TAG, "open cloud session success and changed to CONNECTED:" + deviceTag);
            device.mCloudOpenCallback = null;
            XLinkDeviceManager.getInstance().onCloudSessionOpened(device);

            // A local link starts only after the cloud session is up, and only when one was
            // requested and none exists yet.
            if(device.isRequestLocalConnection() && !device.isLocalConnected()) {
                XLinkDeviceManager.getInstance().connectDeviceLocal(device.getDeviceTag());
            }
        }
    }

    @Override
    public void onFail(XLinkCoreException e) {
        XLog.d(TAG, "device " + deviceTag + " open cloud session for connection fail:" + e);
        // A failure with the client-disconnected MQTT code only gets logged. Any other code closes
        // the session and releases it.
        if (e.getErrorCode() != XLinkErrorCodes.MQTT_FAIL_CLIENT_DISCONNECTED) {
            XLinkInnerDevice device = XLinkDeviceManager.getInstance().getInnerDevice(deviceTag);
            if (device != null) {
                XLinkDeviceManager.getInstance().onCloudSessionClosed(device);
                XLinkDeviceManager.getInstance().releaseCloudSession(deviceTag);
            }
        }
    }

    @Override
    public void onSuccess(Object o) {
        handleOpenSuccess((XLinkCoreDevice) o);
    }
}
