/*
 * Receives a pairing ticket fetched from the cloud for one device and hands the device to the
 * local connector to pair with it. On success the ticket is stored on the device and the pending
 * ticket callback is cleared before localPairing runs, so pairing can read the ticket from the
 * device. On failure the device is set DISCONNECTED from the LOCAL source and the manager
 * re-checks its local connection.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.model.StateSource;
import cn.aldevia.sdk.v5.model.XDevice;

import org.jetbrains.annotations.NotNull;

/**
 * 通过云端获取Ticker以连接设备
 */
class CloudTicketCallback implements XLinkCoreSDK.Callback<byte[]> {
    static final String TAG = "GetTicketCloudCallback";
    String deviceTag;

    protected void setDeviceTag(@NotNull String deviceTag) {
        this.deviceTag = deviceTag;
    }

    @Override
    public void onSuccess(byte[] ticket) {
        XLinkInnerDevice innerDevice = XLinkDeviceManager.getInstance().getInnerDevice(deviceTag);
        if (innerDevice != null) {
            XLog.d(TAG, "get ticket cloud success try pairing:" + innerDevice.getDeviceTag());
            innerDevice.mTicketForPairing = ticket;
            innerDevice.mTicketCallback = null;
            XLinkDeviceManager.getInstance().localConnector.localPairing(innerDevice);
        }
    }

    @Override
    public void onFail(XLinkCoreException srcException) {
        XLinkInnerDevice innerDevice = XLinkDeviceManager.getInstance().getInnerDevice(deviceTag);
        if (innerDevice != null) {
            XLog.d(TAG, "device " + deviceTag + " get cloud ticket for connection fail");
            // Unlike success, failure does not clear mTicketCallback on the device.
            XLinkDeviceManager.getInstance().updateDeviceState(innerDevice, XDevice.State.DISCONNECTED, StateSource.LOCAL);
            XLinkDeviceManager.getInstance().checkLocalConnection(deviceTag);
        }
    }
}
