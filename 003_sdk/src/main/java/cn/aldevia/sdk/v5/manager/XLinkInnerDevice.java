/*
 * Extends XDevice with per-device connection bookkeeping: bit flags for requested connections,
 * local state, cloud session state and online status. It also holds the core SDK callbacks that
 * XLinkCoreDeviceManageInterceptor creates once per device and reuses. The reported cloud state is
 * never set directly. It equals the cloud session state while the device is online and
 * DISCONNECTED otherwise, and is recomputed whenever either input changes.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.sdk.v5.model.XDevice;

import org.jetbrains.annotations.NotNull;

final class XLinkInnerDevice extends XDevice {
    /**
     * These flag values 1 and 2 are the same bits that isRequestLocalConnection and
     * isRequestCloudConnection test.
     */
    public final static int SESSION_STATE_PENDING_OPEN = 1 << 0;
    public final static int SESSOIN_STATE_PENDING_CLOSE = 1 << 1;
    private State mCloudState = State.DISCONNECTED;
    private State mLocalState = State.DISCONNECTED;
    private State mCloudSessionState = State.DISCONNECTED;
    private boolean mIsDeviceOnline = false;
    private int mConnectPolicyState = 0;
    protected byte[] mTicketForPairing;
    CloudTicketCallback mTicketCallback;
    PairDeviceCallback mPairingCallback;
    OpenSessionCallback mOpenCallback;
    CloseSessionCallback mCloseCallback;
    CloudOpenSessionCallback mCloudOpenCallback;
    CloudCloseSessionCallback mCloudCloseCallback;

    public XLinkInnerDevice(@NotNull XDevice dev) {
        super();
        mergeWithCoreDevice(dev);
        mergeXDevice(dev);
    }

    void innerMergeXDevice(XDevice dev) {
        mergeXDevice(dev);
    }

    /**
     * Returns this object itself, which is the form handed to the core SDK calls.
     */
    XDevice getDeviceHolder() {
        return this;
    }

    int getConnectionFlags() {
        return mConnectPolicyState;
    }

    /**
     * Example: flags 1, then addConnectionFlags(2), gives 3; removeConnectionFlags(1) then leaves
     * 2.
     */
    synchronized void addConnectionFlags(int flag) {
        mConnectPolicyState |= flag;
    }

    synchronized void removeConnectionFlags(int flag) {
        mConnectPolicyState &= (~flag);
    }

    synchronized void setConnectionFlags(int flags) {
        mConnectPolicyState = flags;
    }

    // bit 2: cloud connection requested
    boolean isRequestCloudConnection() {
        return (mConnectPolicyState & 2) > 0;
    }

    // bit 1: local connection requested
    boolean isRequestLocalConnection() {
        return (mConnectPolicyState & 1) > 0;
    }

    void setIsOnline(boolean isOnline) {
        mIsDeviceOnline = isOnline;
        // Recomputes the derived cloud state, so going offline forces it to DISCONNECTED even
        // while a session is open.
        updateCloudState();
    }

    boolean isOnline() {
        return mIsDeviceOnline;
    }

    void setCloudSessionState(@NotNull State state) {
        mCloudSessionState = state;
        updateCloudState();
    }

    synchronized void setLocalState(@NotNull State state) {
        mLocalState = state;
    }

    @NotNull
    State getCloudState() {
        return mCloudState;
    }

    @NotNull
    State getLocalState() {
        return mLocalState;
    }

    State getCloudSessionState() {
        return mCloudSessionState;
    }

    /**
     * Looks at the session alone, so it can be true while isCloudConnected is false for an offline
     * device.
     */
    boolean isCloudSessionOpened() {
        return mCloudSessionState == State.CONNECTED;
    }

    boolean isCloudConnected() {
        return mCloudState == State.CONNECTED;
    }

    boolean isLocalConnected() {
        return mLocalState == State.CONNECTED;
    }

    /**
     * True when either the cloud or the local state is CONNECTED.
     */
    boolean isConnected() {
        return isCloudConnected() || isLocalConnected();
    }

    String getStateDesc() {
        return " --> " + "[LOCAL]=" + mLocalState + "|" + "[CLOUD]=" + mCloudState + "|" + "[FINAL]=" + getConnectionState();
    }

    private synchronized void updateCloudState() {
        if (mIsDeviceOnline) {
            mCloudState = mCloudSessionState;
        } else {
            mCloudState = State.DISCONNECTED;
        }
    }
}
