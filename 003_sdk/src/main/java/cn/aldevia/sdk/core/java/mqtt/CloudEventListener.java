package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.core.model.XLinkCoreEventNotify;
import cn.aldevia.sdk.core.model.XLinkCoreSysEvent;
import cn.aldevia.sdk.core.model.XLinkDataPoint;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Description:
 *      云端事件监听器
 */
public interface CloudEventListener {

    void onSysEvent(XLinkCoreSysEvent sysEvent);

    /**
     * deviceTag may be null, so implementations must handle data point updates that have no
     * device tag.
     */
    void onDataPointUpdateCloud(int deviceId, @Nullable String deviceTag,
                                List<XLinkDataPoint> dataPointList);

    void onEventNotify(XLinkCoreEventNotify eventNotify);
}
