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
    void onLocalDeviceConnectionStateChanged(int instanceId, XLinkCoreLocalConnectionState state, XLinkCoreDevice device);

    /**
     * <p> 云端的连接状态
     */
    void onCloudConnectionStateChanged(int instanceId, XLinkCoreCloudConnectionState state, int errorCode);
    /**
     * Local session state.
     */
    void onLocalSessionOpened(int instanceId, int msgId, XLinkCoreLocalSessionState state, XLinkCoreOpenLocalSessionResult result, Throwable error);
    /**
     * Cloud session state.
     */
    void onCloudDeviceSessionResult(int instanceId, int msgId, XLinkCoreCloudSessionState state, int res, XLinkCoreDevice device);
    /**
     * 配对结果
     */
    void onLocalPairingResult(int instanceId, int msgId, XLinkCorePairingEvent event, XLinkCoreDevice device, XLinkCorePairingResult result);
    /**
     * Device info.
     */
    void onLocalDeviceInfoResult(int instanceId, int msgId, XLinkCoreDevice device, XLinkCoreDeviceInfo deviceInfo, Throwable error);
    /**
     * Cloud subscribe result.
     */
    void onCloudSubscribeResult(int instanceId, int msgId, int res, int deviceId, Throwable error);
    /**
     * Local data point set result.
     */
    void onLocalSetDataPointResult(int instanceId, int msgId, int res, XLinkCoreDevice device);

    /**
     * Local data point get result.
     */
    void onLocalGetDataPointResult(int instanceId, int msgId, int res, XLinkCoreDevice device, List<XLinkCoreDataPoint> dataPoints);

    /**
     * Every method here is abstract, so an implementer must supply all of them, even callbacks it
     * ignores. This one reports the local ticket asked for under msgId, or the cause in error.
     */
    void onLocalTicketResult(int instanceId, XLinkCoreDevice device, int msgId, byte[] ticket, Throwable error);

    /**
     * Unlike onLocalGetDataPointResult, this carries no msgId or res.
     */
    void onLocalDataPointUpdated(int instanceId, XLinkCoreDevice device, List<XLinkCoreDataPoint> dataPoints);

    /**
     * Cloud data point set result.
     */
    void onCloudSetDataPointResult(int instanceId, XLinkCoreDevice device, int msgId, int res);
    /**
     * Cloud data point get result.
     */
    void onCloudGetDataPointResult(int instanceId, XLinkCoreDevice device, int msgId, int res, List<XLinkCoreDataPoint> dataPoints);
    /**
     * Cloud ticket result.
     */
    void onCloudTicketResult(int instanceId, XLinkCoreDevice device, int msgId, int res, byte[] ticket);
    /**
     * Cloud data points updated.
     */
    void onCloudDataPointUpdated(int instanceId, XLinkCoreDevice device, List<XLinkCoreDataPoint> dataPoints);

    /**
     * The same instanceId comes first in every callback of this listener.
     */
    void onEventNotifyReceived(int instanceId, XLinkCoreEventNotify eventNotify);

    /**
     * Carries only the instanceId and one event object, with no device argument.
     */
    void onSysEventReceived(int instanceId, XLinkCoreSysEvent sysEvent);
}
