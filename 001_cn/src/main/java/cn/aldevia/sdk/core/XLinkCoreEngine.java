package cn.aldevia.sdk.core;

import cn.aldevia.sdk.core.model.XLinkCoreCloudLoginOpt;
import cn.aldevia.sdk.core.model.XLinkCoreConfig;
import cn.aldevia.sdk.core.model.XLinkCoreDataPoint;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCorePairingOpt;
import cn.aldevia.sdk.core.model.XLinkCoreStartOpt;
import cn.aldevia.sdk.core.model.XLinkCoreXLinkMQTTClient;
import cn.aldevia.sdk.task.Task;

import java.util.List;

/**
 * <p>接口 Engine
 */
public interface XLinkCoreEngine {
    /**
     * The id is the last argument here but the first in every other method.
     */
    int initialize(XLinkCoreConfig config, int id);
    int getState(int id);

    XLinkCoreXLinkMQTTClient createClient(XLinkCoreStartOpt opt, int id);

    int openSession(int id, int timeout);

    int closeSession(int id, int timeout);

    /**
     * Returns a Task rather than an int, as do pairDevice, getDeviceInfo and getTicket.
     */
    Task connectDevice(int id, int timeout, XLinkCoreDevice device);

    Task pairDevice(int id, int timeout, XLinkCoreDevice device, XLinkCorePairingOpt opt);

    int unpairDevice(int id, int timeout, XLinkCoreDevice device);

    Task getDeviceInfo(int id, int timeout, XLinkCoreDevice device);

    int sendDataPoints(int id, int timeout, XLinkCoreDevice device, List<XLinkCoreDataPoint> dataPoints);

    int disconnectDevice(int id, int timeout, XLinkCoreDevice device);

    int openLocalSession(int id, int timeout, XLinkCoreDevice device);

    int closeLocalSession(int id, int timeout, XLinkCoreDevice device);

    int loginCloud(int id, int timeout, XLinkCoreCloudLoginOpt opt);

    int logout(int id, int timeout);

    int disconnectCloud(int id, int timeout);

    int getDataPoints(int id, int timeout, XLinkCoreDevice device);

    /**
     * Takes no data point list, unlike sendDataPoints.
     */
    int setDataPoints(int id, int timeout, XLinkCoreDevice device);

    Task getTicket(int id, int timeout, XLinkCoreDevice device);

    /**
     * From here on, the second argument is a sessionId, not a timeout.
     */
    int sendRawData(int id, int sessionId, XLinkCoreDevice xLinkCoreDevice, List<XLinkCoreDataPoint> dataPoints);

    int subscribeDevice(int id, int sessionId, XLinkCoreDevice xLinkCoreDevice);

    int unsubscribeDevice(int id, int sessionId, XLinkCoreDevice xLinkCoreDevice);
}
