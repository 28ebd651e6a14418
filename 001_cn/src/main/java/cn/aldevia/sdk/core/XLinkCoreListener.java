package cn.aldevia.sdk.core;

import cn.aldevia.sdk.core.model.XLinkCoreCloudConnectionState;
import cn.aldevia.sdk.core.model.XLinkCoreCloudSessionState;
import cn.aldevia.sdk.core.model.XLinkCoreDataPoint;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCoreDeviceInfo;
import cn.aldevia.sdk.core.model.XLinkCoreEventNotify;
import cn.aldevia.sdk.core.model.XLinkCoreLocalConnectionState;
import cn.aldevia.sdk.core.model.XLinkCoreLocalSessionState;
import cn.aldevia.sdk.core.model.XLinkCoreOpenLocalSessionResult;
import cn.aldevia.sdk.core.model.XLinkCorePairingEvent;
import cn.aldevia.sdk.core.model.XLinkCorePairingResult;
import cn.aldevia.sdk.core.model.XLinkCoreSysEvent;

import java.util.List;

/**
 * <p>设备回调
 */
public interface XLinkCoreListener {
    /**
     * <p>本地连接状态
     */
    void onLocalConnectionState(int id, XLinkCoreLocalConnectionState state, XLinkCoreDevice device);

    /**
     * <p> 云端的连接状态
     */
    void onCloudConnectionState(int id, XLinkCoreCloudConnectionState state, int code);
    /**
     * Local session state.
     */
    void onLocalSessionState(int id, int sessionId, XLinkCoreLocalSessionState state, XLinkCoreOpenLocalSessionResult result, Throwable error);
    /**
     * Cloud session state.
     */
    void onCloudSessionState(int id, int sessionId, XLinkCoreCloudSessionState state, int subState, XLinkCoreDevice device);
    /**
     * 配对结果
     */
    void onPairingEvent(int id, int sessionId, XLinkCorePairingEvent event, XLinkCoreDevice device, XLinkCorePairingResult result);
    /**
     * Device info.
     */
    void onDeviceInfo(int id, int sessionId, XLinkCoreDevice device, XLinkCoreDeviceInfo deviceInfo, Throwable error);
    /**
     * Error.
     */
    void onError(int id, int code, int type, int sessionId, Throwable error);
    /**
     * 设备事件
     */
    void onDeviceEvent(int id, int sessionId, int event, XLinkCoreDevice device);

    /**
     * Data points received.
     */
    void onDataPointsReceived(int id, int sessionId, int seq, XLinkCoreDevice device, List<XLinkCoreDataPoint> dataPoints);

    /**
     * Every method here is abstract, so an implementer must supply all of them, even callbacks it
     * ignores. This one reports a failure for the raw data sent under seq, with the cause in
     * error.
     */
    void onRawDataError(int id, XLinkCoreDevice device, int seq, byte[] data, Throwable error);

    /**
     * Unlike onDataPointsReceived, this carries no sessionId or seq.
     */
    void onDataPoints(int id, XLinkCoreDevice device, List<XLinkCoreDataPoint> dataPoints);

    /**
     * Device status.
     */
    void onDeviceStatus(int id, XLinkCoreDevice device, int sessionId, int status);
    /**
     * Data points result.
     */
    void onDataPointsResult(int id, XLinkCoreDevice device, int sessionId, int ret, List<XLinkCoreDataPoint> dataPoints);
    /**
     * Raw data result.
     */
    void onRawDataResult(int id, XLinkCoreDevice device, int sessionId, int ret, byte[] rawData);
    /**
     * Data points changed.
     */
    void onDataPointsChanged(int id, XLinkCoreDevice device, List<XLinkCoreDataPoint> dataPoints);

    /**
     * The same id comes first in every callback of this listener.
     */
    void onEventNotify(int id, XLinkCoreEventNotify eventNotify);

    /**
     * Carries only the id and one event object, with no device argument.
     */
    void onSysEvent(int id, XLinkCoreSysEvent sysEvent);
}
