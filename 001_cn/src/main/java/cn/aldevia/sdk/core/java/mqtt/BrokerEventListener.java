/*
 * Declares the callbacks a broker-side handler gets from LocalMqttConnection. There is one
 * callback per incoming MQTT packet type, and each receives the connection, the decoded packet and
 * a Runnable that queues the protocol reply when run. The rest register the connection's
 * ClientSink and report when a client's connection starts or ends.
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

public interface BrokerEventListener {
    void onConnect(LocalMqttConnection conn, MqttConnect connect, Runnable callback);
    void onPublish(LocalMqttConnection conn, MqttPublish publish, Runnable callback);
    void onPubAck(LocalMqttConnection conn, MqttPuback puback, Runnable callback);
    void onPubRec(LocalMqttConnection conn, MqttPubRec pubRec, Runnable callback);
    void onPubRel(LocalMqttConnection conn, MqttPubRel pubRel, Runnable callback);
    void onSubscribe(LocalMqttConnection conn, MqttSubscribe subscribe, Runnable callback);
    void onUnsubscribe(LocalMqttConnection conn, MqttUnsubscribe unsubscribe, Runnable callback);
    void onPingReq(LocalMqttConnection conn, MqttPingReq pingReq, Runnable callback);
    /**
     * The connection passes a null callback here, so no SUBACK follows an internal subscribe.
     */
    void onSubscribeInternal(LocalMqttConnection conn, MqttSubscribe subscribe, Runnable callback);

    /**
     * Each LocalMqttConnection registers its sink from its constructor, giving the handler a way
     * back into that connection.
     */
    void registerSink(LocalMqttConnection.ClientSink sink);
    void onClientConnected(Address address);
    void onClientDisconnected(Address address);
}
