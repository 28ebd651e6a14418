/*
 * Handles the result of opening a local session with one device, found again by its tag when the
 * callback fires. Success clears the device's pending open callback, marks it CONNECTED from the
 * LOCAL source and re-checks the local connection at once. Failure marks it DISCONNECTED and
 * schedules the re-check 5000 ms later; setDeviceTag must run before the request completes.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceManager;
import cn.aldevia.sdk.core.model.StateSource;
import cn.aldevia.sdk.core.model.XLinkCoreOpenLocalSessionResult;
import cn.aldevia.sdk.v5.model.XDevice;

import org.jetbrains.annotations.NotNull;

/**
 * <p><b>Class:</b> cn.aldevia.sdk.v5.manager.OpenSessionCallback<p>
 **/
class OpenSessionCallback implements XLinkCoreSDK.Callback {
    static final String TAG = "LocalOpenSessionCallback";
    String deviceTag;

    protected void setDeviceTag(@NotNull String deviceTag) {
        this.deviceTag = deviceTag;
    }

    public void onSessionOpened(XLinkCoreOpenLocalSessionResult result) {
        XLinkInnerDevice innerDevice = XLinkDeviceManager.getInstance().getInnerDevice(deviceTag);
        if (innerDevice != null) {
            XLog.d(TAG, "open local session success and changed to CONNECTED:" + innerDevice.getDeviceTag());
            // Only success clears mOpenCallback; on failure it stays set on the device.
            innerDevice.mOpenCallback = null;
            XLinkDeviceManager.getInstance().updateDeviceState(innerDevice, XDevice.State.CONNECTED, StateSource.LOCAL);
            XLinkDeviceManager.getInstance().checkLocalConnection(deviceTag);
        }
    }

    @Override
    public void onFail(XLinkCoreException srcException) {
        XLinkInnerDevice innerDevice = XLinkDeviceManager.getInstance().getInnerDevice(deviceTag);
        if (innerDevice != null) {
            int errorCode = srcException.getErrorCode();
            // For handshake and pairing encryption failures both the stored pairing for the
            // device's MAC address and the session for its tag are removed, so the next connection
            // attempt has no old pairing to reuse. Any other error code keeps them and only goes
            // on to the state change below.
            switch (errorCode) {
                case XLinkErrorCodes.SESSION_HANDSHAKE_LOCAL_FAIL_UNKNOWN_PAIRING_ID:
                case XLinkErrorCodes.SESSION_HANDSHAKE_LOCAL_FAIL_VERIFY:
                case XLinkErrorCodes.SESSION_HANDSHAKE_LOCAL_FAIL_DH_PARAMS_INVALID:
                case XLinkErrorCodes.SESSION_HANDSHAKE_LOCAL_FAIL_PUBLIC_KEY_INVALID:
                case XLinkErrorCodes.PROTOCOL_FAIL_ENCRYPT_PAIRING:
                case XLinkErrorCodes.PROTOCOL_FAIL_DECRYPT_PAIRING:
                    XLog.d(TAG, "try repair with errorCode=" + errorCode + ",srcException=" + srcException.toString());
                    XLinkCoreDeviceManager.getInstance().removePairing(innerDevice.getMacAddress());
                    XLinkCoreDeviceManager.getInstance().removeSession(innerDevice.getDeviceTag());
                    break;
            }
            XLog.d(TAG, "device " + deviceTag + " open session for connection fail,changed to DISCONNECTED");
            XLinkDeviceManager.getInstance().updateDeviceState(innerDevice, XDevice.State.DISCONNECTED, StateSource.LOCAL);
            // The 5000 ms delay spaces out retries after a failed open, unlike the immediate
            // re-check on success.
            XLinkDeviceManager.getInstance().checkLocalConnectionDelayed(deviceTag, 5000);
        }
    }

    @Override
    public void onSuccess(Object value) {
        onSessionOpened((XLinkCoreOpenLocalSessionResult) value);
    }
}
