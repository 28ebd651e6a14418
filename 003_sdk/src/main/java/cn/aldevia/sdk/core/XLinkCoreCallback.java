package cn.aldevia.sdk.core;

import cn.aldevia.sdk.core.model.XLinkCoreCloudSessionState;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCoreLocalSessionState;
import cn.aldevia.sdk.core.model.XLinkCoreOpenLocalSessionResult;
import cn.aldevia.sdk.core.model.XLinkCorePairingEvent;
import cn.aldevia.sdk.core.model.XLinkCorePairingResult;
import cn.aldevia.sdk.core.model.XLinkDataPoint;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Every callback carries the instance id of the MQTT client, and all but onDeviceInfoChanged the
 * msgId of the request they report on. onDeviceInfoChanged takes the client address as a String
 * instead.
 */
public interface XLinkCoreCallback {

    void onDeviceInfoChanged(int instanceId, String clientAddress, @Nullable XLinkCoreDevice device,boolean isAdd);

    void onLocalSessionStateChanged(int instanceId, int msgId, XLinkCoreLocalSessionState sessionState, XLinkCoreOpenLocalSessionResult result, Throwable e);

    void onCloudSessionStateChanged(int instanceId, int msgId, XLinkCoreCloudSessionState sessionState, int errorCode, XLinkCoreDevice device, Throwable e);

    void onPairing(int instanceId, int msgId, XLinkCorePairingEvent event, XLinkCoreDevice device, XLinkCorePairingResult xLinkCorePairingResult);

    void onSubscribeDevice(int instanceId, int msgId, int errorCode, int deviceId, Throwable e);

    void onSetDataPointLocal(int instanceId, int msgId, int errCode, XLinkCoreDevice device);

    void onGetDataPointLocal(int instanceId, int msgId, int errorCode, XLinkCoreDevice device, List<XLinkDataPoint> dataPoints);

    /**
     * ticket is a raw byte array; e describes a failed fetch.
     */
    void onLocalGetTicket(int instanceId, XLinkCoreDevice device, int msgId, byte[] ticket, Throwable e);

    void onSetDataPointCloud(int instanceId, XLinkCoreDevice device, int msgId, int errCode);

    void onGetDataPointCloud(int instanceId, XLinkCoreDevice device, int msgId, int errCode, List<XLinkDataPoint> dataPoints);

    void onCloudGetTicket(int instanceId, XLinkCoreDevice device, int msgId, int errCode, byte[] ticket);

}
