package cn.aldevia.sdk.v5.listener;

import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.v5.model.XDevice;

import java.util.List;

/**
 * Receives the updates of the data point indexes it was registered for; from is 1 for local, 2
 * for cloud.
 */
public interface XLinkDataPointObserver {
    void onDataPointUpdate(XDevice device, int from, List<XLinkDataPoint> dataPoints);
}
