package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.core.model.XLinkDataPoint;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports local device data points. deviceId is declared non-null, while subDeviceId may be null.
 */
public interface LocalDataPointListener {

    /**
     * 收到来自本地设备的汇报
     * @param deviceId 设备 id
     * @param subDeviceId 子设备 id
     * @param list 汇报的数据点
     */
    void onDataPointUpdateLocal(@NotNull String deviceId, @Nullable String subDeviceId, Collection<XLinkDataPoint> list);

}
