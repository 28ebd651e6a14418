/*
 * Handles the MQTT packets that a local client sends, acting on the singleton
 * XLinkLocalMqttBroker. handleClientAddress must run before the other client handlers, because
 * connect, publish, subscribe, unsubscribe and ping all read the address it stores. A CONNECT
 * replaces any session held for that address with a new ClientSession. The session becomes
 * connected only on the first later ping, which pre-subscribes the client's two info topics and
 * notifies the broker. Publishes are relayed through the broker and reported to receivers, while
 * PUBACK, PUBREC and PUBREL are ignored.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttConnect;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPingReq;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubRec;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubRel;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPublish;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttSubscribe;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttUnsubscribe;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.jetbrains.annotations.NotNull;

/**
 * 主要是 MQTT client 过来的报文处理
 */

@SuppressWarnings("all")
class LocalMqttMsgHandler implements GatewayMessageHandler {

    private static final String LOG_TAG = "XLinkLocalMqttMsgHandler";

    /**
     * Holds the last address passed to handleClientAddress, and every broker lookup, subscription
     * and session in this handler is keyed on it.
     */
    private Address address;

    public LocalMqttMsgHandler() {
    }


    @Override
    public void handleConnect(@NotNull LocalMQTTBrokerConnection connection, MqttConnect msg) {
        String clientAddressInfo = address.getIpAddressInfo();
        String clientId = msg.getClientId();
        XLog.d(LOG_TAG, "[client connect]: " + clientAddressInfo + " with clientId = " + clientId);
        // A second CONNECT from an address that already has a session resets that session first,
        // so the new session starts with no old state.
        if (XLinkLocalMqttBroker.getInstance().getConnectedClient(address) != null) {
            XLog.d(LOG_TAG, "reset client for new CONNECT :address = " + clientAddressInfo);
            XLinkLocalMqttBroker.getInstance().resetClient(address);
        }

        ClientSession clientSession = new ClientSession(connection, address);
        XLinkLocalMqttBroker.getInstance().saveConnectedClient(clientSession);
        // 记录 mqtt 客户端信息
        clientSession.setClientId(clientId);
        // The keep-alive value from the CONNECT packet is stored as the session's retry count.
        clientSession.setRetryCount(msg.getKeepAlive());
    }

    @Override
    public void handlePublish(@NotNull LocalMQTTBrokerConnection fromConnection, MqttPublish msg) {
        String addressInfo = address.getIpAddressInfo();
        XLog.d(LOG_TAG, "[topic publish]: " + addressInfo + "/" + msg.getTopicName());
        // The message is handed to the broker for transmission, tagged with the sender's address
        // info, before receivers are notified of it.
        XLinkLocalMqttBroker.getInstance().publishBrokerTransmit(addressInfo, msg);
        XLinkLocalMqttBroker.getInstance().notifyRevcMsg(msg);
    }

    @Override
    public void handlePuback(@NotNull LocalMQTTBrokerConnection fromConnection, MqttPuback msg) {

    }

    @Override
    public void handlePubRec(@NotNull LocalMQTTBrokerConnection fromConnection, MqttPubRec msg) {

    }

    @Override
    public void handlePubRel(@NotNull LocalMQTTBrokerConnection fromConnection, MqttPubRel msg) {

    }

    @Override
    public void handleSubscribe(@NotNull LocalMQTTBrokerConnection fromConnection, MqttSubscribe msg) {
        XLog.d(LOG_TAG, "[topic subscribe]: " + address + "/" + msg.getTopicName());

        XLinkLocalMqttBroker.getInstance().doLocalSubscribe(address.getIpAddressInfo(), msg.getTopicName());
    }

    @Override
    public void handleUnsubscribe(@NotNull LocalMQTTBrokerConnection fromConnection, MqttUnsubscribe msg) {
        XLog.d(LOG_TAG, "[topic unsubscribe]: " + address + "/" + msg.getTopicName());
        XLinkLocalMqttBroker.getInstance().doLocalUnsubscribe(address.getIpAddressInfo(), msg.getTopicName());
    }

    @Override
    public void handlePingReq(@NotNull LocalMQTTBrokerConnection fromConnection, MqttPingReq msg) {
        // A CONNECT only saves the session; this ping is where it is marked connected and
        // reported.
        ClientSession session = XLinkLocalMqttBroker.getInstance().getConnectedClient(address);
        // The session is marked connected right after this block, so later pings on the same session
        // do nothing. The pre-subscription and the connected notification happen once per session.
        if (session != null && !session.isConnected()) {

            String clientId = session.getClientId();
            String devInfoTopic = ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/info/get", clientId);
            String devInfoResTopic = ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/info/get/result", clientId);
            // Pre-subscription is skipped when the session already holds the info-get topic, but
            // the session is still marked connected below.
            if (!session.isSubscribed(devInfoTopic)) {
                // 预订阅 2 个 topic
                XLog.d(LOG_TAG, "client needs to pre subscribed all client topics");
                Map<Integer, String> topicGenMap = new HashMap<>(6);
                topicGenMap.put(ProtocolConstant.TOPIC_ID_CLIENT_INFO_GET, devInfoTopic);
                topicGenMap.put(ProtocolConstant.TOPIC_ID_CLIENT_INFO_GET_RESULT, devInfoResTopic);

                // The session's topic map links the two topic-ID constants to the topics built
                // from this client's id.
                session.restoreTopicMap(topicGenMap);
                String clientAddressInfo = session.getAddress().getIpAddressInfo();
                // Both topics are subscribed under the session's own address, which
                // saveConnectedClient stored in handleConnect.
                XLinkLocalMqttBroker.getInstance().doLocalSubscribe(clientAddressInfo, devInfoTopic);
                XLinkLocalMqttBroker.getInstance().doLocalSubscribe(clientAddressInfo, devInfoResTopic);
            }
            session.markConnected();
            XLog.d(LOG_TAG, "client receive ping request and notify connected " + address);
            XLinkLocalMqttBroker.getInstance().notifyClientConnectedChanged(session, true);
        }
    }

    @Override
    public void handleSubscribeForward(@NotNull LocalMQTTBrokerConnection fromConnection, MqttSubscribe msg) {
        // Only subscribe messages whose type equals 0x7FFFFFFE are logged as topic registrations;
        // no other action is taken for any message.
        if (msg.getMsgType() == 0x7FFFFFFE) {
            String topicToRe = msg.getTopicName();
            XLog.d(LOG_TAG, "[topic register]: " + address + "/" + topicToRe);
        }
    }

    @Override
    public void handleClientAddress(@NotNull LocalMQTTBrokerConnection fromConnection, @NotNull Address clientAddress) {
        // Later handler calls on this instance use this address.
        this.address = clientAddress;
    }

    @Override
    public void handleAddress(@NotNull Address clientAddress) {
        // Resets the broker's client for the given address without changing the address stored in
        // this handler.
        XLinkLocalMqttBroker.getInstance().resetClient(clientAddress);
    }
}
