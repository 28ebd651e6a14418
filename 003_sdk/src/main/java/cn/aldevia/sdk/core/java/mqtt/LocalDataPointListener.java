package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.core.model.XLinkDataPoint;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports local device data points. sessionId is declared non-null, while deviceTag may be null.
 */
public interface LocalDataPointListener {

    /**
     * 收到来自本地设备的汇报
     * @param sessionId 会话 id
     * @param deviceTag 设备标识
     * @param dataPoints 汇报的数据点
     */
    void onDataPointUpdateLocal(@NotNull String sessionId, @Nullable String deviceTag, Collection<XLinkDataPoint> dataPoints);

}
