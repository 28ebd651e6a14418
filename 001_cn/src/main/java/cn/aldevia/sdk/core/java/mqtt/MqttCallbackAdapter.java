/*
 * Abstract base for BrokerEventListener implementations in which every shown handler completes at
 * once by running its callback, without looking at the connection or the message. A subclass
 * overrides only the events it must act on, and such an override must itself decide when, or
 * whether, to run the callback.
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

/**
 * 简单实现接口，默认都掉用完成
 */

public abstract class MqttCallbackAdapter implements BrokerEventListener {

    @Override
    public void onConnect(LocalMqttConnection connection, MqttConnect msg, Runnable callback) {
        // Runs the callback on the calling thread before returning; a null callback throws
        // NullPointerException here and in every handler below except onSubscribeInternal.
        callback.run();
    }

    @Override
    public void onPublish(LocalMqttConnection connection, MqttPublish msg, Runnable callback) {
        callback.run();
    }

    @Override
    public void onPubAck(LocalMqttConnection connection, MqttPuback msg, Runnable callback) {
        callback.run();
    }

    @Override
    public void onPubRec(LocalMqttConnection connection, MqttPubRec msg, Runnable callback) {
        callback.run();
    }

    @Override
    public void onPubRel(LocalMqttConnection connection, MqttPubRel msg, Runnable callback) {
        callback.run();
    }

    @Override
    public void onSubscribe(LocalMqttConnection connection, MqttSubscribe msg, Runnable callback) {
        callback.run();
    }

    @Override
    public void onUnsubscribe(LocalMqttConnection connection, MqttUnsubscribe msg, Runnable callback) {
        callback.run();
    }

    @Override
    public void onPingReq(LocalMqttConnection connection, MqttPingReq msg, Runnable callback) {
        callback.run();
    }

    @Override
    public void onSubscribeInternal(LocalMqttConnection connection, MqttSubscribe msg,Runnable callback){
        // Unlike the other handlers, this one accepts a null callback and then does nothing.
        if(callback != null){
            callback.run();
        }
    }
}
