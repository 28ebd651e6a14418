/*
 * Callback contract for data from a device on the local network, delivering data-point updates and
 * device events, each as a non-null list tagged with the device.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.core.model.XLinkDeviceEvent;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface CoreLocalDataListener {
    void onHandleDataPointUpdate(@NotNull String deviceTag, @NotNull List<XLinkDataPoint> points);
    void onHandleDeviceEvent(@NotNull String deviceTag, @NotNull List<XLinkDeviceEvent> events);
}
