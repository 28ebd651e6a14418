/*
 * Declares hooks that a device manager can delegate to. They can veto a local connection by uid,
 * decide a device's local and cloud state, and react to local state changes. Further hooks run
 * local session, ticket and pairing steps, report connect, disconnect and removal by uid, and
 * release resources. Both state hooks must return a non-null State even for a null device.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.sdk.core.CoreCallback;
import cn.aldevia.sdk.v5.model.XDevice;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DeviceManageInterceptor extends CoreCallback {
    boolean interceptLocalConnection(@NotNull final String uid);

    @NotNull
    XDevice.State interceptDeviceLocalState(@Nullable final XLinkInnerDevice innerDevice);

    @NotNull
    XDevice.State interceptDeviceCloudState(@Nullable final XLinkInnerDevice innerDevice);

    boolean handleDeviceLocalStateChanged(@NotNull final XLinkInnerDevice xLinkInnerDevice);

    void localOpenSession(@NotNull final XLinkInnerDevice device);

    void localCloseSession(@NotNull final XLinkInnerDevice device);

    void localGetCloudTicket(@NotNull final XLinkInnerDevice device);

    void localPairing(@NotNull final XLinkInnerDevice device);

    void connectedDevice(@NotNull final String uid);

    void disconnectedDevice(@NotNull final String uid);

    void removeDevice(@NotNull final String uid);

    void release();
}
