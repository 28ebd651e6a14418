/*
 * Receives MQTT messages from local clients, with one method per message type. Each method is
 * given the LocalMQTTBrokerConnection that delivered the message as a non-null sender, while the
 * message arguments carry no nullability annotation. The two address methods take an Address
 * either alone or together with a connection.
 */
package cn.aldevia.sdk.core.java.mqtt;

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
 * 客户端MQTT消息处理器
 */
interface GatewayMessageHandler {

    void handleConnect(@NotNull LocalMQTTBrokerConnection sender, MqttConnect message);
    void handlePublish(@NotNull LocalMQTTBrokerConnection sender, MqttPublish message);
    void handlePuback(@NotNull LocalMQTTBrokerConnection sender, MqttPuback message);
    void handlePubRec(@NotNull LocalMQTTBrokerConnection sender, MqttPubRec message);
    void handlePubRel(@NotNull LocalMQTTBrokerConnection sender, MqttPubRel message);
    void handleSubscribe(@NotNull LocalMQTTBrokerConnection sender, MqttSubscribe message);
    void handleUnsubscribe(@NotNull LocalMQTTBrokerConnection sender, MqttUnsubscribe message);
    void handlePingReq(@NotNull LocalMQTTBrokerConnection sender, MqttPingReq message);
    /**
     * A second entry for MqttSubscribe beside handleSubscribe; with no default methods,
     * implementations must provide both.
     */
    void handleSubscribeForward(@NotNull LocalMQTTBrokerConnection sender, MqttSubscribe message);

    /**
     * Both the connection and the address are declared non-null, unlike handleAddress, which gets
     * no connection.
     */
    void handleClientAddress(@NotNull LocalMQTTBrokerConnection localBrokerConnection, @NotNull Address address);

    void handleAddress(@NotNull Address address);
}
