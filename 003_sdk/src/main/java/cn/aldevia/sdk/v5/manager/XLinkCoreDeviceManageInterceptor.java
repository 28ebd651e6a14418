/*
 * Supplies the device hooks backed by the core SDK. The connect, disconnect, remove and release
 * hooks do nothing, local connection is never intercepted, and local state changes are never
 * claimed as handled. State queries read the states stored on the inner device, but cloud state
 * reads DISCONNECTED whenever the shared cloud connection manager reports the cloud link down.
 * Each of the four local operations takes a callback stored on the device, creating it on first
 * use, re-tags it with the device tag, and passes it with the device to the matching XLinkCoreSDK
 * call.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.model.XLinkCorePairingOpt;
import cn.aldevia.sdk.v5.model.XDevice;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XLinkCoreDeviceManageInterceptor implements DeviceManageInterceptor {
    private static final String TAG = "XLinkDeviceManageInterceptor";

    @Override
    public void connectedDevice(@NotNull String tag) {

    }

    @Override
    public void disconnectedDevice(@NotNull String tag) {

    }

    @Override
    public void removeDevice(@NotNull String tag) {

    }

    @Override
    public boolean interceptLocalConnection(@NotNull String tag) {
        return false;
    }

    @NotNull
    @Override
    public XDevice.State interceptDeviceLocalState(@Nullable XLinkInnerDevice dev) {
        // A null device counts as DISCONNECTED instead of failing.
        return dev != null ? dev.getLocalState() : XDevice.State.DISCONNECTED;
    }

    @NotNull
    @Override
    public XDevice.State interceptDeviceCloudState(@Nullable XLinkInnerDevice dev) {
        XLinkCloudConnectionManager cloud = XLinkCloudConnectionManager.getInstance();
        // The app-level cloud link is checked first, so a device whose own cloud state is
        // CONNECTED still reads DISCONNECTED while that link is down.
        if (!cloud.isCloudConnected()) {
            return XDevice.State.DISCONNECTED;
        }

        return dev != null ? dev.getCloudState() : XDevice.State.DISCONNECTED;
    }

    @Override
    public boolean handleDeviceLocalStateChanged(@NotNull XLinkInnerDevice dev) {
        return false;
    }

    @Override
    public void release() {

    }

    @Override
    public void localOpenSession(@NotNull XLinkInnerDevice dev) {
        String tag = dev.getDeviceTag();
        // The callback is created once per device and then reused; the tag is set again on every
        // call so it always carries the device's current tag.
        if (dev.mOpenCallback == null) {
            dev.mOpenCallback = new OpenSessionCallback();
        }
        dev.mOpenCallback.setDeviceTag(tag);
        XLog.d(TAG, "start open local session for device:" + tag);
        XLinkCoreSDK.getInstance().openSessionLocal(dev.getDeviceHolder(), dev.mOpenCallback);
    }

    @Override
    public void localCloseSession(@NotNull XLinkInnerDevice dev) {
        String tag = dev.getDeviceTag();
        if (dev.mCloseCallback == null) {
            dev.mCloseCallback = new CloseSessionCallback();
        }
        dev.mCloseCallback.setDeviceTag(tag);
        XLog.d(TAG, "start close local session for device:" + tag);
        XLinkCoreSDK.getInstance().closeSessionLocal(dev.getDeviceHolder(), dev.mCloseCallback);
    }

    @Override
    public void localGetCloudTicket(@NotNull XLinkInnerDevice dev) {
        String tag = dev.getDeviceTag();
        if (dev.mTicketCallback == null) {
            dev.mTicketCallback = new CloudTicketCallback();
        }
        dev.mTicketCallback.setDeviceTag(tag);
        XLog.d(TAG, "start cloud get ticket for device:" + tag);
        XLinkCoreSDK.getInstance().getTicketCloud(dev.getDeviceHolder(), dev.mTicketCallback);
    }

    @Override
    public void localPairing(@NotNull XLinkInnerDevice dev) {
        String tag = dev.getDeviceTag();
        // With no pairing ticket stored on the device, a null option is passed; otherwise the
        // ticket bytes go into a fresh pairing option.
        XLinkCorePairingOpt opt = null;
        if (dev.mTicketForPairing != null) {
            opt = new XLinkCorePairingOpt();
            opt.setTicket(dev.mTicketForPairing);
        }
        if (dev.mPairingCallback == null) {
            dev.mPairingCallback = new PairDeviceCallback();
        }
        dev.mPairingCallback.setDeviceTag(tag);

        XLog.d(TAG, "start pairing for device:" + tag);
        XLinkCoreSDK.getInstance().pairDevice(dev.getDeviceHolder(), opt, dev.mPairingCallback);
    }
}
