/*
 * Relays local connection state changes from the core SDK to XLinkDeviceManager for devices it
 * knows. Each event with a non-null device and state first merges the core device's data into the
 * device holder, then CONNECTED triggers a local-connection check and DISCONNECTED triggers
 * onLocalDisconnected; other states only update the merged data.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCoreLocalConnectionState;

/**
 * <p><b>Class:</b> cn.aldevia.sdk.v5.manager.LocalConnectStateListener<p>
 * <p><b>Description:</b> 设备本地状态监听<p>
 **/
class LocalConnectStateListener extends XLinkCoreSDK.SimpleListener {
    static final String TAG = "LocalConnectStateImp";

    @Override
    public void onDeviceConnectionStateChanged(XLinkCoreLocalConnectionState state, XLinkCoreDevice coreDevice) {
        if (coreDevice != null && state != null) {
            String deviceTag = coreDevice.getDeviceTag();
            XLinkInnerDevice innerDevice = XLinkDeviceManager.getInstance().getInnerDevice(deviceTag);
            if (innerDevice != null) {
                XLog.d(TAG, "device info obtained:" + deviceTag + ",state=" + state);
                // The merge happens before the state branches so the manager sees the latest core
                // data when it reacts.
                innerDevice.getDeviceHolder().mergeWithCoreDevice(coreDevice);

                if (state == XLinkCoreLocalConnectionState.CONNECTED) {
                    XLog.d(TAG, "device handle local state changed");
                    XLinkDeviceManager.getInstance().checkLocalConnection(deviceTag);
                } else if (state == XLinkCoreLocalConnectionState.DISCONNECTED) {
                    XLog.d(TAG, "device state changed to DISCONNECTED");
                    XLinkDeviceManager.getInstance().onLocalDisconnected(innerDevice);
                }
            }
        }
    }
}
