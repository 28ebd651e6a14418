/*
 * Handles the outcome of local pairing with one device looked up by tag. On success the one-time
 * pairing ticket and pending pairing callback are cleared and the local connector opens a session;
 * a device with a nonzero id also gets its pairing info queued for upload. On failure the ticket
 * is dropped, the device is set DISCONNECTED from the LOCAL source, and the local connection is
 * re-checked unless the pairing limit was reached.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.model.StateSource;
import cn.aldevia.sdk.core.model.XLinkCorePairingResult;
import cn.aldevia.sdk.v5.model.XDevice;

import org.jetbrains.annotations.NotNull;

/**
 * <p><b>Class:</b> cn.aldevia.sdk.v5.manager.PairDeviceCallback<p>
 **/
class PairDeviceCallback implements XLinkCoreSDK.Callback {
    static final String TAG = "PairDeviceCallback";
    String deviceTag;

    protected void setDeviceTag(@NotNull String deviceTag) {
        this.deviceTag = deviceTag;
    }

    public void onPairingSuccess(XLinkCorePairingResult result) {
        XLinkInnerDevice innerDevice = XLinkDeviceManager.getInstance().getInnerDevice(deviceTag);
        if (innerDevice != null) {
            XLog.d(TAG, "pairing success try open session:" + innerDevice.getDeviceTag());

            innerDevice.mTicketForPairing = null;
            innerDevice.mPairingCallback = null;

            // The session is opened before the upload check, so a device whose id is still 0
            // connects locally without any upload.
            XLinkDeviceManager.getInstance().localConnector.localOpenSession(innerDevice);

            if (innerDevice.getDeviceId() != 0) {
                XLog.d(TAG, "try upload pairing info for device:" + innerDevice.getDeviceTag());
                XLinkDeviceManager.getInstance().uploadDevicesPairingInfo(deviceTag);
            }
        }
    }

    @Override
    public void onFail(XLinkCoreException srcException) {
        XLinkInnerDevice innerDevice = XLinkDeviceManager.getInstance().getInnerDevice(deviceTag);
        if (innerDevice != null) {
            int errorCode = srcException.getErrorCode();
            innerDevice.mTicketForPairing = null;
            XLog.d(TAG, null, deviceTag, " pairing for connection fail with ", srcException.toString());

            //to disconnected
            XLinkDeviceManager.getInstance().updateDeviceState(innerDevice, XDevice.State.DISCONNECTED, StateSource.LOCAL);
            // Reaching the pairing limit is the only error that skips the re-check, so no new
            // attempt is started automatically for it.
            if (errorCode != XLinkErrorCodes.PAIRING_LOCAL_FAIL_REACH_PAIRING_LIMIT) {
                XLinkDeviceManager.getInstance().checkLocalConnection(deviceTag);
            }
        }
    }

    @Override
    public void onSuccess(Object value) {
        onPairingSuccess((XLinkCorePairingResult) value);
    }
}
