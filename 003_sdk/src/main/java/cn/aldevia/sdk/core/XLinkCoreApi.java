package cn.aldevia.sdk.core;

import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCoreMQTTMessage;
import cn.aldevia.sdk.core.model.XLinkCoreOption;
import cn.aldevia.sdk.core.model.XLinkCorePairingOpt;
import cn.aldevia.sdk.core.model.XLinkCoreStartOpt;
import cn.aldevia.sdk.core.model.XLinkCoreXLinkMQTTClient;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.task.Task;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 *  SDK Core 接口
 */
public interface XLinkCoreApi {


    /**
     * Only init, deinit and the MQTT client create and destroy calls take a requestId. Device and
     * topic calls are addressed by the two client ids instead.
     */
    int init(XLinkCoreOption option, int requestId);

    int deinit(int requestId);

    XLinkCoreXLinkMQTTClient createXlinkMQTTClient(XLinkCoreStartOpt opt, int requestId);

    int destoryXlinkMQTTClient(int mqttClientID, int requestId);

    /**
     * localPair, localOpenSession and cloudSubscribeDevice return a Task, while the other device
     * calls return an int.
     */
    Task localPair(int XLinkClientID, int mqttClientID, XLinkCoreDevice device, XLinkCorePairingOpt pairingOpt);

    int localUnpair(int XLinkClientID, int mqttClientID, XLinkCoreDevice device);

    Task localOpenSession(int XLinkClientID, int mqttClientID, XLinkCoreDevice device);

    int localSetDataPoint(int XLinkClientID, int mqttClientID, XLinkCoreDevice device, List<XLinkDataPoint> datapoints);

    int localGetDataPoint(int XLinkClientID, int mqttClientID, XLinkCoreDevice device);

    int localCloseSession(int XLinkClientID, int mqttClientID, XLinkCoreDevice device);

    int localGetTicket(int XLinkClientID, int mqttClientID, XLinkCoreDevice device);

    int cloudOpenSession(int XLinkClientID, int mqttClientID, XLinkCoreDevice device);

    int cloudCloseSession(int XLinkClientID, int mqttClientID, XLinkCoreDevice device);

    Task cloudSubscribeDevice(int XLinkClientID, int mqttClientID, @Nullable byte[] ticket, XLinkCoreDevice device);

    int cloudSetDataPoint(int XLinkClientID, int mqttClientID, XLinkCoreDevice device, List<XLinkDataPoint> datapoints);

    int cloudGetDataPoint(int XLinkClientID, int mqttClientID, XLinkCoreDevice device);

    int cloudGetTicket(int XLinkClientID, int mqttClientID, XLinkCoreDevice device);

    /**
     * qos is the MQTT quality-of-service level, which the MQTT standard limits to 0, 1 or 2.
     */
    int mqttTopicSubscribe(int XLinkClientID, int mqttClientID, String topic, int qos);

    int mqttTopicUnsubscribe(int XLinkClientID, int mqttClientID, String topic);

    int mqttTopicPublish(int XLinkClientID, int mqttClientID, XLinkCoreMQTTMessage message);


}
