/*
 * A single-method callback that receives a local connection state together with the device it
 * applies to; both arguments are declared non-null.
 */
package cn.aldevia.sdk.core;

import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCoreLocalConnectionState;

import org.jetbrains.annotations.NotNull;

/**
 * 一个设备状态变更的监听接口, 叠加设备连接状态的变更监听.
 */
public interface DeviceConnectionChangedListener {
    void onDeviceConnectionStateChanged(@NotNull XLinkCoreLocalConnectionState connectionState, @NotNull XLinkCoreDevice device);
}
