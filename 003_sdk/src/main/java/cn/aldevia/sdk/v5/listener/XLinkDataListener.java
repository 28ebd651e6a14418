package cn.aldevia.sdk.v5.listener;

import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.v5.model.XDevice;

import java.util.List;

/**
 * Receives every data point update of every device.
 */
public interface XLinkDataListener {
    void onDataPointUpdate(XDevice device, List<XLinkDataPoint> dataPoints);
}
