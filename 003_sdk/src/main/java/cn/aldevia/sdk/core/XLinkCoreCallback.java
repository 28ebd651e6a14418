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
 * Every callback carries the requestId of the request it reports on. onDeviceInfoChanged takes
 * clientId as a String while the other callbacks take an int.
 */
public interface XLinkCoreCallback {

    void onDeviceInfoChanged(int requestId, String clientId, @Nullable XLinkCoreDevice device,boolean isAdd);

    void onLocalSessionStateChanged(int requestId, int clientId, XLinkCoreLocalSessionState sessionState, XLinkCoreOpenLocalSessionResult result, Throwable e);

    void onCloudSessionStateChanged(int requestId, int clientId, XLinkCoreCloudSessionState sessionState, int errorCode, XLinkCoreDevice device, Throwable e);

    void onPairing(int requestId, int clientId, XLinkCorePairingEvent event, XLinkCoreDevice device, XLinkCorePairingResult xLinkCorePairingResult);

    void onSubscribeDevice(int requestId, int clientId, int type, int errorCode, Throwable e);

    void onSetDataPointLocal(int requestId, int clientId, int errCode, XLinkCoreDevice device);

    void onGetDataPointLocal(int requestId, int clientId, int errorCode, XLinkCoreDevice device, List<XLinkDataPoint> dataPoints);

    /**
     * ticket is a raw byte array; errCode and e describe a failed fetch.
     */
    void onLocalGetTicket(int requestId, XLinkCoreDevice device, int errCode, byte[] ticket, Throwable e);

    void onSetDataPointCloud(int requestId, XLinkCoreDevice device, int errCode, int clientId);

    void onGetDataPointCloud(int requestId, XLinkCoreDevice device, int errCode, int cliendId, List<XLinkDataPoint> dataPoints);

    void onCloudGetTicket(int requestId, XLinkCoreDevice device, int errCode, int cliendId, byte[] ticket);

}
