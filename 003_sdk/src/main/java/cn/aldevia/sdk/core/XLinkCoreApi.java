/*
 * Declares the SDK's core operations as one interface: global init and deinit, creating and
 * destroying an MQTT client, local device calls (pairing, unpairing, session open and close, data
 * point set and get, ticket fetch), cloud device calls (session open and close, device
 * subscription, data point set and get, ticket fetch) and plain MQTT topic subscribe, unsubscribe
 * and publish. createXlinkMQTTClient returns the client model, localPair, localOpenSession and
 * cloudSubscribeDevice return a Task, and every other call returns an int.
 */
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
     * Every call takes a requestId. Device and topic calls take the MQTT client's instance id
     * before it.
     */
    int init(XLinkCoreOption option, int requestId);

    int deinit(int requestId);

    XLinkCoreXLinkMQTTClient createXlinkMQTTClient(XLinkCoreStartOpt opt, int requestId);

    /**
     * Unlike the device and topic calls, this one names the client id mqttClientID, and requestId
     * still comes after it.
     */
    int destoryXlinkMQTTClient(int mqttClientID, int requestId);

    Task localPair(int clientInstanceId, int requestId, XLinkCoreDevice device, XLinkCorePairingOpt pairingOpt);

    int localUnpair(int clientInstanceId, int requestId, XLinkCoreDevice device);

    Task localOpenSession(int clientInstanceId, int requestId, XLinkCoreDevice device);

    int localSetDataPoint(int clientInstanceId, int requestId, XLinkCoreDevice device, List<XLinkDataPoint> datapoints);

    int localGetDataPoint(int clientInstanceId, int requestId, XLinkCoreDevice device);

    int localCloseSession(int clientInstanceId, int requestId, XLinkCoreDevice device);

    int localGetTicket(int clientInstanceId, int requestId, XLinkCoreDevice device);

    int cloudOpenSession(int clientInstanceId, int requestId, XLinkCoreDevice device);

    int cloudCloseSession(int clientInstanceId, int requestId, XLinkCoreDevice device);

    /**
     * ticket is the only argument in the interface marked nullable, and the device comes after it
     * here.
     */
    Task cloudSubscribeDevice(int clientInstanceId, int requestId, @Nullable byte[] ticket, XLinkCoreDevice device);

    int cloudSetDataPoint(int clientInstanceId, int requestId, XLinkCoreDevice device, List<XLinkDataPoint> datapoints);

    int cloudGetDataPoint(int clientInstanceId, int requestId, XLinkCoreDevice device);

    int cloudGetTicket(int clientInstanceId, int requestId, XLinkCoreDevice device);

    int mqttTopicSubscribe(int clientInstanceId, int requestId, String topic, int qos);

    int mqttTopicUnsubscribe(int clientInstanceId, int requestId, String topic);

    int mqttTopicPublish(int clientInstanceId, int requestId, XLinkCoreMQTTMessage message);


}
