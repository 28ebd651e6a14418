package cn.aldevia.sdk.v5.listener;

import cn.aldevia.sdk.v5.model.XDevice;

@SuppressWarnings("JavadocReference")
public interface XLinkDeviceStateListener {
    /**
     * {@link cn.aldevia.sdk.v5.model.XDevice.State}
     * @param device XDevice
     * @param state State
     */
    void onDeviceStateChanged(XDevice device, XDevice.State state);
    /**
     * Reports a device event, separate from the connection state changes reported above.
     */
    void onDeviceChanged(XDevice device, XDevice.Event event);
}
