/*
 * Callback contract for data arriving from the cloud side: data-point updates grouped by an int
 * type, event notifications, generic packets tagged by device with a code and a type, and system
 * events.
 */
package cn.aldevia.sdk.core.java.cloud;

import cn.aldevia.sdk.core.model.XLinkCoreEventNotify;
import cn.aldevia.sdk.core.model.XLinkCoreSysEvent;
import cn.aldevia.sdk.core.model.XLinkDataPoint;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface CoreCloudDataListener {
    void onHandleDataPointUpdate(int dataType, @NotNull List<XLinkDataPoint> points);
    void onHandleEventNotify(XLinkCoreEventNotify eventNotify);
    void onHandleCommonPacket(@NotNull String deviceTag, int code, short type, @NotNull Object data);
    void onHandleSysEvent(XLinkCoreSysEvent event);
}
