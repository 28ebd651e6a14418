/*
 * Plays the broker side of an MQTT-SN gateway client connection. Client packets that need a reply
 * are answered locally with the matching MQTT acknowledgement, and each packet is also passed to a
 * GatewayMessageHandler. Replies are not written directly: sendToClient wraps them in Message
 * objects on a blocking queue, and a thread started by connect drains that queue into the gateway
 * dispatcher. connect must run first, because it creates the queue and the keep-alive Timer. A
 * per-client keep-alive timer, rearmed by PUBLISH and PINGREQ, queues a control message when the
 * client stays quiet, and shutdown ends the drain thread.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.constant.CoreConstant;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.mqttsn.gateway.broker.AbstractBrokerConnection;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttConnack;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttConnect;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPingReq;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPingResp;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubComp;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubRec;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubRel;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPublish;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttSuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttSubscribe;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttUnsuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttUnsubscribe;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.jetbrains.annotations.NotNull;

final class LocalMQTTBrokerConnection extends AbstractBrokerConnection implements Runnable
{
    private static final String LOG_TAG = "LocalMQTTBrokerConnection";

    /**
     * Volatile because shutdown clears it from another thread while run loops on it.
     */
    private volatile boolean running = false;

    private GatewayMessageHandler handler;
    private BlockingQueue<Message> messageQueue;
    /**
     * Created in connect and nulled in disconnect. KeepAliveTimerTask and scheduleDisconnect test
     * it for null to tell whether the connection is still open.
     */
    private Timer keepAliveScheduler;
    /**
     * The currently armed task. scheduleKeepAlive cancels it before creating a replacement.
     */
    private KeepAliveTimerTask keepAliveTask;

    public LocalMQTTBrokerConnection(Address client, GatewayMessageHandler handler) {
        super(client);
        this.handler = handler;
    }

    /**
     * Always accepts the client: return code 0 is the MQTT connection-accepted code, whatever the
     * CONNECT contained.
     */
    private void handleConnect(@NotNull MqttConnect msg) {
        MqttConnack resp = new MqttConnack();
        resp.setReturnCode(0);
        sendToClient(resp);
    }

    /**
     * Any client publish counts as activity and rearms the keep-alive. QoS 1 gets a PUBACK,
     * QoS 2 and above get a PUBREC; QoS 0 gets none.
     */
    private void handlePublish(@NotNull MqttPublish msg) {
        if (keepAliveTask != null) {
            scheduleKeepAlive(keepAliveTask.clientId, keepAliveTask.keepAlive);
        }

        if (msg.getQos() == 1) {
            MqttPuback resp = new MqttPuback();
            resp.setMsgId(msg.getMsgId());
            sendToClient(resp);
        } else if (msg.getQos() >= 2) {
            MqttPubRec resp = new MqttPubRec();
            resp.setMsgId(msg.getMsgId());
            sendToClient(resp);
        }
    }

    private void handlePuback(@NotNull MqttPuback msg) {
        // PUBACK completes the QoS 1 flow; nothing is sent back.
    }

    /**
     * A PUBREC from the client is answered with a PUBREL carrying the same message id.
     */
    private void handlePubRec(@NotNull MqttPubRec msg) {
        MqttPubRel resp = new MqttPubRel();
        resp.setMsgId(msg.getMsgId());
        sendToClient(resp);
    }

    /**
     * A PUBREL from the client completes its QoS 2 publish and is answered with a PUBCOMP for the
     * same id.
     */
    private void handlePubRel(@NotNull MqttPubRel msg) {
        MqttPubComp resp = new MqttPubComp();
        resp.setMsgId(msg.getMsgId());
        sendToClient(resp);
    }

    /**
     * Grants exactly the QoS the client requested.
     */
    private void handleSubscribe(@NotNull MqttSubscribe msg) {
        MqttSuback resp = new MqttSuback();
        resp.setMsgId(msg.getMsgId());
        resp.setGrantedQoS(msg.getRequestedQoS());
        sendToClient(resp);
    }

    private void handleUnsubscribe(@NotNull MqttUnsubscribe msg) {
        MqttUnsuback resp = new MqttUnsuback();
        resp.setMsgId(msg.getMsgId());
        sendToClient(resp);
    }

    /**
     * A ping counts as activity, so the keep-alive is rearmed before the PINGRESP is queued.
     */
    private void handlePingReq(@NotNull MqttPingReq msg) {
        if (keepAliveTask != null) {
            XLog.d(LOG_TAG, "ping client: " + keepAliveTask.clientId + " keepAlive:" + keepAliveTask.keepAlive);
            scheduleKeepAlive(keepAliveTask.clientId, keepAliveTask.keepAlive);
        }
        MqttPingResp resp = new MqttPingResp();
        sendToClient(resp);
    }

    /**
     * Dispatches on the MQTT control packet type: 1 CONNECT, 3 PUBLISH, 4 PUBACK, 5 PUBREC, 6
     * PUBREL, 8 SUBSCRIBE, 10 UNSUBSCRIBE, 12 PINGREQ. Types 2, 7, 9, 11, 13 and 14 get no
     * handling. Each packet is cast to the class for its type, so a type that doesn't match its
     * class throws ClassCastException.
     */
    @Override
    public void sendMqttMessage(MqttMessage msg) throws MqttsException {
        switch (msg.getMsgType()) {
            // The keep-alive is armed with the value the client sent, before the handler runs and
            // the CONNACK is queued.
            case 1: {
                MqttConnect connect = (MqttConnect) msg;
                XLog.d(LOG_TAG, null, new Object[]{"client CONNECT and send CONNACK: ", connect.getClientId(), " keepAlive:", connect.getKeepAlive()});

                scheduleKeepAlive(connect.getClientId(), connect.getKeepAlive());
                handler.handleConnect(this, connect);
                handleConnect(connect);
                break;
            }

            case 2:
            case 7:
            case 9:
            case 11:
            case 13:
            case 14: {
                break;
            }

            // Unlike the other types, the local acknowledgement is queued before the handler sees
            // the publish.
            case 3: {
                MqttPublish publish = (MqttPublish) msg;
                handlePublish(publish);
                handler.handlePublish(this, publish);
                break;
            }

            case 4: {
                MqttPuback puback = (MqttPuback) msg;
                handler.handlePuback(this, puback);
                handlePuback(puback);
                break;
            }

            case 5: {
                MqttPubRec pubRec = (MqttPubRec) msg;
                handler.handlePubRec(this, pubRec);
                handlePubRec(pubRec);
                break;
            }

            case 6: {
                MqttPubRel pubRel = (MqttPubRel) msg;
                handler.handlePubRel(this, pubRel);
                handlePubRel(pubRel);
                break;
            }

            case 8: {
                MqttSubscribe subscribe = (MqttSubscribe) msg;
                handler.handleSubscribe(this, subscribe);
                handleSubscribe(subscribe);
                break;
            }

            case 10: {
                MqttUnsubscribe unsubscribe = (MqttUnsubscribe) msg;
                handler.handleUnsubscribe(this, unsubscribe);
                handleUnsubscribe(unsubscribe);
                break;
            }

            case 12: {
                MqttPingReq pingReq = (MqttPingReq) msg;
                handler.handlePingReq(this, pingReq);
                handlePingReq(pingReq);
                break;
            }

            // forwarded subscribe, handed to the handler without an acknowledgement
            case 2147483646: {
                MqttSubscribe subscribe = (MqttSubscribe) msg;
                handler.handleSubscribeForward(this, subscribe);
                break;
            }

            default: {
                XLog.d(LOG_TAG, "unknown msgType:" + msg.getMsgType());
                break;
            }
        }
    }

    /**
     * Creates the queue and the timer before starting the drain thread. Messages queued by the
     * listener or handler calls here are therefore kept, and delivered once the thread runs.
     */
    @Override
    public void connect() throws MqttsException {
        XLog.d(LOG_TAG, "client [" + getAddress() + "] start connect");

        messageQueue = new LinkedBlockingQueue<>();
        keepAliveScheduler = new Timer();

        if (getListener() != null) {
            getListener().onConnected(getBorkerIp(), getBorkerPort());
        }
        if (handler != null) {
            handler.handleClientAddress(this, getAddress());
        }

        running = true;
        Thread thread = new Thread(this, "LocalMQTTBroker");
        thread.start();
    }

    /**
     * Discards queued but undelivered messages, cancels the keep-alive and releases the timer.
     * shutdown then queues the marker that ends the drain thread.
     */
    @Override
    public void disconnect() {
        XLog.d(LOG_TAG, "client [" + getAddress() + "] start disconnect");

        if (messageQueue != null) {
            messageQueue.clear();
        }

        if (keepAliveTask != null) {
            keepAliveTask.cancel();
            keepAliveTask = null;
        }

        if (keepAliveScheduler != null) {
            keepAliveScheduler.cancel();
            keepAliveScheduler = null;
        }

        shutdown();
    }

    /**
     * running is cleared before the marker is queued. The drain thread, blocked in take, wakes on
     * the marker, forwards it, sees running is false and exits; without the marker it would stay
     * blocked.
     */
    @Override
    public void shutdown() {
        XLog.d(LOG_TAG, "client [" + getAddress() + "] shutdown");
        running = false;
        sendToClient(new ShutDownMsg());
    }

    /**
     * Loopback clients never get a keep-alive timer. A cancelled TimerTask cannot be scheduled
     * again, so each rearm builds a new task. For keepAlive 60, the delay is 60 * 1000 *
     * DEFAULT_MQTT_SN_CLIENT_KEEP_ALIVE_FACTOR ms.
     */
    private void scheduleKeepAlive(@NotNull final String clientId, final int keepAlive) {
        if (getAddress().getIPaddress().isLoopbackAddress()) {
            return;
        }
        if (keepAliveTask != null) {
            keepAliveTask.cancel();
            keepAliveTask = null;
        }

        // A keep-alive of zero means no keep-alive.
        if (keepAlive == 0) {
            return;
        }

        // the client is dropped after 2.5 keep-alive periods without traffic
        keepAliveTask = new KeepAliveTimerTask(clientId, keepAlive);
        // Timer.schedule throws once the timer is cancelled, and a timer already nulled by
        // disconnect also lands in this catch; in both cases no timeout is armed.
        try {
            keepAliveScheduler.schedule(keepAliveTask, (long) (keepAlive * 1000 * CoreConstant.DEFAULT_MQTT_SN_CLIENT_KEEP_ALIVE_FACTOR));
        } catch (Exception e) {
            XLog.e(LOG_TAG, "warning: rescheduleKeepAliveTimeout but timer has been closed, ignore this");
        }
    }

    /**
     * Drops the message when the queue does not exist yet, which is the case before connect.
     */
    private void dispatchMessage(Message msg) {
        if ((msg == null) || messageQueue == null) {
            return;
        }
        try {
            messageQueue.put(msg);
        } catch (InterruptedException e) {
            XLog.d(LOG_TAG, "dispatchProcessedMsg error:" + e.getMessage());
        }
    }

    /**
     * Wraps a control message of type 1 in a type 3 Message, so the timeout reaches the gateway
     * dispatcher on the drain thread like any other message.
     */
    private void onKeepAliveTimeout() {
        XLog.d(LOG_TAG, "client " + getAddress() + " keepAlive timeout!");

        ControlMessage controlMessage = new ControlMessage();
        controlMessage.setMsgType(1);

        Message message = new Message(getAddress());
        message.setType(3);
        message.setControlMessage(controlMessage);
        dispatchMessage(message);
    }

    private void handleKeepAliveExpired() {
        if (keepAliveTask != null) {
            keepAliveTask.cancel();
            keepAliveTask = null;
        }
        onKeepAliveTimeout();
    }

    /**
     * Every reply goes through here, and it reaches the client only after the drain thread hands
     * it to the dispatcher.
     */
    void sendToClient(MqttMessage msg) {
        Message message = new Message(getAddress());
        message.setType(2);
        message.setMqttMessage(msg);
        dispatchMessage(message);
    }

    /**
     * Ends the session through the keep-alive timeout path: at once when no timer exists,
     * otherwise after 50 ms on the timer thread.
     */
    void scheduleDisconnect() {
        if (keepAliveScheduler == null) {
            handleKeepAliveExpired();
        }
        else {
            keepAliveScheduler.schedule(new DelayDisconnectTask(), 50);
        }
    }

    /**
     * Loops until running is false, then tells the listener and the handler that the connection is
     * gone.
     */
    @Override
    public void run() {
        while (running) {
            dispatchNextMessage();
        }
        if (getListener() != null) {
            getListener().onDisconnected(getBorkerIp(), getBorkerPort());
        }
        if (handler != null) {
            handler.handleAddress(getAddress());
        }
    }

    /**
     * take blocks until a message arrives. An interrupt skips this round, and the loop in run
     * rechecks running.
     */
    private void dispatchNextMessage() {
        Message message = null;
        try {
            message = messageQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
        getDispatcher().putMessage(message);
    }

    private class KeepAliveTimerTask extends TimerTask {
        String clientId;
        int keepAlive;

        public KeepAliveTimerTask(@NotNull String clientId, int keepAlive) {
            this.clientId = clientId;
            this.keepAlive = keepAlive;
        }

        /**
         * The null check skips the timeout once disconnect has released the timer. The task
         * cancels itself before reporting the timeout.
         */
        @Override
        public void run() {
            if (keepAliveScheduler != null) {
                cancel();
                onKeepAliveTimeout();
            }
        }
    }

    private class DelayDisconnectTask extends TimerTask {
        @Override
        public void run() {
            handleKeepAliveExpired();
        }
    }

    /**
     * An empty marker that shutdown queues only to wake the drain thread; it serializes to zero
     * bytes.
     */
    private static class ShutDownMsg extends MqttMessage {
        @Override
        public byte[] toBytes() {
            return new byte[0];
        }
    }
}
