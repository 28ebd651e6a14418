/*
 * Reacts to the core SDK's answer to a local close-session request for one device, identified by
 * deviceTag. Both success and failure look the device up again in XLinkDeviceManager, mark it
 * DISCONNECTED from the LOCAL source and ask the manager to re-check the local connection.
 * setDeviceTag must be called before the callback fires, and a tag that no longer maps to a device
 * is ignored.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.model.StateSource;
import cn.aldevia.sdk.core.model.XLinkCoreOpenLocalSessionResult;
import cn.aldevia.sdk.v5.model.XDevice;

import org.jetbrains.annotations.NotNull;

/**
 * <p><b>Class:</b> cn.aldevia.sdk.v5.manager.CloseSessionCallback<p>
 **/
class CloseSessionCallback implements XLinkCoreSDK.Callback {
    static final String TAG = "LocalCloseSessionCallback";
    /**
     * The device is found by this tag each time the callback runs, so a device removed in the
     * meantime is simply skipped.
     */
    String deviceTag;

    void setDeviceTag(@NotNull String deviceTag) {
        this.deviceTag = deviceTag;
    }

    public void onSessionClosed(XLinkCoreOpenLocalSessionResult result) {
        XLinkInnerDevice innerDevice = XLinkDeviceManager.getInstance().getInnerDevice(deviceTag);
        if (innerDevice != null) {
            XLog.d(TAG, "close local session success and changed to DISCONNECTED:" + innerDevice.getDeviceTag());
            // Only success clears the pending close callback on the device; the failure path
            // leaves it set.
            innerDevice.mCloseCallback = null;
            XLinkDeviceManager.getInstance().updateDeviceState(innerDevice, XDevice.State.DISCONNECTED, StateSource.LOCAL);
            XLinkDeviceManager.getInstance().checkLocalConnection(deviceTag);
        }
    }

    @Override
    public void onFail(XLinkCoreException srcException) {
        XLinkInnerDevice innerDevice = XLinkDeviceManager.getInstance().getInnerDevice(deviceTag);
        if (innerDevice != null) {
            XLog.d(TAG, "device " + deviceTag + " close session for connection fail");
            XLinkDeviceManager.getInstance().updateDeviceState(innerDevice, XDevice.State.DISCONNECTED, StateSource.LOCAL);
            XLinkDeviceManager.getInstance().checkLocalConnection(deviceTag);
        }
    }

    @Override
    public void onSuccess(Object value) {
        onSessionClosed((XLinkCoreOpenLocalSessionResult) value);
    }
}
