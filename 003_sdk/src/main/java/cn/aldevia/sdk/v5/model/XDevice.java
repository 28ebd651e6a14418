/*
 * Adds a pending share ticket and connection-state accessors to the core device model. Connection
 * state is not stored on the object. Each getter and setter goes to the device manager singleton,
 * keyed by getDeviceTag(), so two XDevice instances with the same tag report the same state.
 */
package cn.aldevia.sdk.v5.model;

import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.v5.manager.XLinkDeviceManager;

import org.jetbrains.annotations.NotNull;

public class XDevice extends XLinkCoreDevice {

    public XDevice() {
        super();
    }

    public XDevice(@NotNull String devicesData) throws IllegalArgumentException {
        super(devicesData);
    }

    /**
     * Held only on this instance, unlike connection state. mergeXDevice does not copy it.
     */
    private byte[] mPendingShareTicket;

    /**
     * Starts from an empty device and then merges the given core device into it with
     * mergeWithCoreDevice, so the result is a separate object from the argument.
     */
    public XDevice(XLinkCoreDevice device){
        this();
        mergeWithCoreDevice(device);
    }

    /**
     * Overwrites the identity, activation, firmware, role, authority and subscription fields with
     * those of the other device. A null argument leaves this device unchanged.
     */
    protected void mergeXDevice(XDevice device) {
        if (device != null) {
            mMacPidHelper.setMacAddress(device.mMacPidHelper.getMacAddress());
            mMacPidHelper.setProductId(device.mMacPidHelper.getProductId());
            mDeviceId = device.mDeviceId;
            mDeviceName = device.mDeviceName;
            mIsActive = device.mIsActive;
            mActiveDate = device.mActiveDate;
            mLastLogin = device.mLastLogin;
            mActiveCode = device.mActiveCode;
            mAuthorizeCode = device.mAuthorizeCode;
            mMcuMod = device.mMcuMod;
            mMcuVersion = device.mMcuVersion;
            mFirmwareMod = device.mFirmwareMod;
            mFirmwareVersion = device.mFirmwareVersion;
            mRole = device.mRole;
            mAuthority = device.mAuthority;
            mSN = device.mSN;
            mSubscribedDate = device.mSubscribedDate;
        }
    }

    public byte[] getPendingShareTicket() {
        return mPendingShareTicket;
    }

    public void setPendingShareTicket(byte[] pendingShareTicket) {
        mPendingShareTicket = pendingShareTicket;
    }

    /**
     * 设备事件
     */
    public enum Event {
        SUBSCRIBE,      // 设备订阅
        UNSUBSCRIBE,
        INFO,           // 设备信息更新
        PROPERTY,       // 设备属性更新
    }

    public enum State {
        DETACHED,
        DISCONNECTED,       // 离线
        CONNECTING,         // 正在连接
        CONNECTED,          // 在线
    }

    @NotNull
    public State getLocalConnectionState() {
        return XLinkDeviceManager.getInstance().getDeviceLocalState(getDeviceTag());
    }

    /**
     * Kept by the device manager too, under the device tag.
     */
    public void setLocalConnectionState(@NotNull State state) {
        XLinkDeviceManager.getInstance().updateDeviceLocalState(getDeviceTag(), state);
    }

    @NotNull
    public State getCloudConnectionState() {
        return XLinkDeviceManager.getInstance().getDeviceCloudState(getDeviceTag());
    }

    /**
     * The overall state the manager reports for this tag. The connect task falls back to it when
     * its flags ask for neither link.
     */
    @NotNull
    public State getConnectionState() {
        return XLinkDeviceManager.getInstance().getDeviceConnectedState(getDeviceTag());
    }

}
