package cn.aldevia.sdk.v5.internal.converter;

import cn.aldevia.sdk.core.model.XLinkCoreDataPoint;
import cn.aldevia.sdk.core.model.XLinkDataPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the core's data points into the public ones (index, type and value).
 */
public class DataPointConverter {

    public static List<XLinkDataPoint> convert(List<XLinkCoreDataPoint> coreDataPoints) {
        List<XLinkDataPoint> dataPoints = new ArrayList<>();
        if (coreDataPoints != null) {
            for (XLinkCoreDataPoint coreDataPoint : coreDataPoints) {
                dataPoints.add(new XLinkDataPoint(coreDataPoint));
            }
        }
        return dataPoints;
    }
}
