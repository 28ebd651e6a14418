/*
 * Declares the calls a core engine offers, keyed by instanceId and, after setup, by a per-call
 * requestId. They cover the engine and MQTT client lifecycle, advertisement broadcast, local
 * pairing, sessions, data points and tickets, and cloud login, sessions, subscription, data points
 * and tickets. Local and cloud data point and ticket calls take the same arguments.
 */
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
     * The instanceId is the last argument here but the first in every other method.
     */
    int initialize(XLinkCoreConfig config, int instanceId);
    /**
     * Takes only the instanceId and pairs with initialize.
     */
    int deinitialize(int instanceId);

    /**
     * Like initialize, takes instanceId last, and returns the client object instead of an int
     * status.
     */
    XLinkCoreXLinkMQTTClient createClient(XLinkCoreStartOpt opt, int instanceId);

    /**
     * From here on, every method takes instanceId then requestId first.
     */
    int destroyClient(int instanceId, int requestId);

    int broadcastAdvertise(int instanceId, int requestId);

    /**
     * Returns a Task rather than an int, as do pairDevice, openLocalSession and subscribeDevice.
     */
    Task getDeviceInfo(int instanceId, int requestId, XLinkCoreDevice device);

    Task pairDevice(int instanceId, int requestId, XLinkCoreDevice device, XLinkCorePairingOpt opt);

    /**
     * Returns an int, unlike pairDevice, which returns a Task.
     */
    int unpairDevice(int instanceId, int requestId, XLinkCoreDevice device);

    Task openLocalSession(int instanceId, int requestId, XLinkCoreDevice device);

    int setLocalDataPoints(int instanceId, int requestId, XLinkCoreDevice device, List<XLinkCoreDataPoint> dataPoints);

    int getLocalDataPoints(int instanceId, int requestId, XLinkCoreDevice device);

    int closeLocalSession(int instanceId, int requestId, XLinkCoreDevice device);

    int getLocalTicket(int instanceId, int requestId, XLinkCoreDevice device);

    int loginCloud(int instanceId, int requestId, XLinkCoreCloudLoginOpt opt);

    int disconnectCloud(int instanceId, int requestId);

    int cancelCloudConnectionRetryWaiting(int instanceId, int requestId);

    int openCloudSession(int instanceId, int requestId, XLinkCoreDevice device);

    int closeCloudSession(int instanceId, int requestId, XLinkCoreDevice device);

    Task subscribeDevice(int instanceId, int requestId, XLinkCoreDevice device);

    /**
     * Same argument order as setLocalDataPoints, so one data point list can go to either path.
     */
    int setCloudDataPoints(int instanceId, int requestId, XLinkCoreDevice xLinkCoreDevice, List<XLinkCoreDataPoint> dataPoints);

    int getCloudDataPoints(int instanceId, int requestId, XLinkCoreDevice xLinkCoreDevice);

    int getCloudTicket(int instanceId, int requestId, XLinkCoreDevice xLinkCoreDevice);
}
