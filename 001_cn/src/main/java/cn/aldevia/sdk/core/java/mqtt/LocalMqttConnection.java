/*
 * Serves one client of the local broker as a gateway broker connection. Each packet the gateway
 * sends in goes to a BrokerEventListener along with a Runnable that builds the matching MQTT
 * reply. Replies, keep-alive timeouts and a shutdown marker all pass through one blocking queue,
 * which a dedicated thread drains into the dispatcher. connect() must run first, because it
 * creates the queue, the timer and the thread; replies made before that are dropped. A static map
 * from peer IP to client id, shared by every connection, detects a second CONNECT from the same
 * IP. Keep-alive is rescheduled on CONNECT, PUBLISH and PINGREQ.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.XLog;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.mqttsn.gateway.broker.AbstractBrokerConnection;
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

public class LocalMqttConnection extends AbstractBrokerConnection implements Runnable {
    private static final String TAG = "LocalMQTTBroker";
    /**
     * Volatile so that the run() thread sees shutdown() clear it.
     */
    private volatile boolean running = false;
    private BrokerEventListener handler;
    private BlockingQueue<Message> messageQueue;
    private Timer keepAliveTimer;
    private KeepAliveTask keepAliveTask;

    /**
     * Keyed by peer IP only, not by port, and shared by all connections, so two clients on one
     * host share a single entry.
     */
    private static Map<String, String> clientIds = new ConcurrentHashMap<>();
    /**
     * Set on CONNECT. It stays null if no CONNECT arrives, and ConcurrentHashMap.remove with a
     * null value removes nothing, so the removal in run() then has no effect.
     */
    private String clientId;

    public LocalMqttConnection(Address address, BrokerEventListener handler) {
        super(address);
        this.handler = handler;
        // The sink lets the handler push packets onto this connection's queue and report
        // keep-alive expiry. Expiry also cancels the pending timer task, so the timer does not
        // report the same timeout a second time.
        this.handler.registerSink(new ClientSink() {
            @Override
            public void onMessage(MqttMessage message) {
                LocalMqttConnection.this.onMessage(message);
            }

            @Override
            public void onKeepAliveExpired() {
                if (keepAliveTask != null) {
                    keepAliveTask.cancel();
                    keepAliveTask = null;
                }
                LocalMqttConnection.this.notifyKeepAliveTimeout(clientId);
            }
        });
    }

    @Override
    public void sendMqttMessage(final MqttMessage message) {
        // Type numbers follow the MQTT control packet types, for example 1 CONNECT, 3 PUBLISH and
        // 12 PINGREQ. Each handled case passes a Runnable whose run() queues the reply, so the
        // handler decides when, or whether, to answer.
        switch (message.getMsgType()) {
            case 1:
                MqttConnect connect = (MqttConnect) message;
                // A stored id for this IP means an earlier CONNECT from that host is still
                // recorded. In that case the broker disconnects this address and the gateway
                // resets its client state before the new id replaces the old one.
                String oldClientId = clientIds.get(getPeerIp());

                if (oldClientId != null) {
                    XLog.e(TAG, "duplicate CONNECT [ip:port] = [" + getPeerIp()
                            + ":" + getPeerPort()
                            + "], replace old client and send CONACK back");
                    XLog.e(TAG, "oldClientId = " + oldClientId + ", newClientId = " + connect.getClientId());
                    LocalMqttBroker.getInstance().disconnect(getAddress());
                    MqttServiceManager.getInstance().getGateway().resetClient(getAddress());
                } else {
                    XLog.d(TAG, "[ip:port] = [" + getPeerIp()
                            + ":" + getPeerPort()
                            + "] connected, clientId =  " + connect.getClientId() +
                            " keepAlive = " + connect.getKeepAlive());
                }

                clientIds.put(getPeerIp(), connect.getClientId());
                clientId = connect.getClientId();

                XLog.d(TAG, "ping client: " + connect.getClientId() + " keepAlive:" + connect.getKeepAlive());
                // The keep-alive countdown starts at CONNECT time, but CONNACK is sent only if the
                // handler runs the callback.
                scheduleKeepAlive(connect.getClientId(), connect.getKeepAlive());

                if (handler != null) {
                    handler.onConnect(this, connect, new Runnable() {
                        @Override
                        public void run() {
                            MqttConnack connack = new MqttConnack();
                            // Return code 0 accepts the connection.
                            connack.setReturnCode(0);
                            LocalMqttConnection.this.onMessage(connack);
                        }
                    });
                }

                break;
            case 3:
                handler.onPublish(this, (MqttPublish) message, new Runnable() {
                    @Override
                    public void run() {
                        // A PUBLISH counts as client activity, so the timeout restarts with the
                        // interval stored at CONNECT. This happens only when the handler runs the
                        // callback.
                        if (keepAliveTask != null) {
                            scheduleKeepAlive(keepAliveTask.getInfo().clientId, keepAliveTask.getInfo().keepAlive);
                        }
                        int qos = ((MqttPublish) message).getQos();
                        // QoS 1 is answered with PUBACK and QoS 2 with PUBREC, both carrying the
                        // same message id; QoS 0 gets no reply.
                        if (qos == 1) {
                            MqttPuback puback = new MqttPuback();
                            puback.setMsgId(((MqttPublish) message).getMsgId());
                            LocalMqttConnection.this.onMessage(puback);
                        } else if (qos == 2) {
                            MqttPubRec pubRec = new MqttPubRec();
                            pubRec.setMsgId(((MqttPublish) message).getMsgId());
                            LocalMqttConnection.this.onMessage(pubRec);
                        }
                    }
                });
                break;
            case 4:
                handler.onPubAck(this, (MqttPuback) message, new Runnable() {
                    @Override
                    public void run() {
                        // PUBACK completes the QoS 1 exchange, so nothing is sent back.
                    }
                });
                break;
            case 5:
                handler.onPubRec(this, (MqttPubRec) message, new Runnable() {
                    @Override
                    public void run() {
                        // A PUBREC from the client is answered with a PUBREL carrying the same
                        // message id.
                        MqttPubRel pubRel = new MqttPubRel();
                        pubRel.setMsgId(((MqttPubRec)message).getMsgId());
                        onMessage(pubRel);
                    }
                });
                break;
            case 6:
                handler.onPubRel(this, (MqttPubRel) message, new Runnable() {
                    @Override
                    public void run() {
                        // A PUBCOMP with the same id ends the QoS 2 exchange that the client
                        // started.
                        MqttPubComp comp = new MqttPubComp();
                        comp.setMsgId(((MqttPubRel)message).getMsgId());
                        onMessage(comp);
                    }
                });
                break;
            case 8:
                handler.onSubscribe(this, (MqttSubscribe) message, new Runnable() {
                    @Override
                    public void run() {
                        MqttSuback suback = new MqttSuback();
                        suback.setMsgId(((MqttSubscribe)message).getMsgId());
                        // Grants exactly the QoS levels the client requested.
                        suback.setGrantedQoS(((MqttSubscribe)message).getRequestedQoS());
                        onMessage(suback);
                    }
                });
                break;
            case 10:
                handler.onUnsubscribe(this, (MqttUnsubscribe) message, new Runnable() {
                    @Override
                    public void run() {
                        MqttUnsuback unsuback = new MqttUnsuback();
                        unsuback.setMsgId(((MqttUnsubscribe)message).getMsgId());
                        onMessage(unsuback);
                    }
                });
                break;
            case 12:
                // PINGREQ restarts the keep-alive timeout before the handler is called, whereas
                // PUBLISH restarts it only inside the callback.
                if (keepAliveTask != null) {
                    XLog.d(TAG, "ping client: " + keepAliveTask.getInfo().clientId + " keepAlive:" + keepAliveTask.getInfo().keepAlive);
                    scheduleKeepAlive(keepAliveTask.getInfo().clientId, keepAliveTask.getInfo().keepAlive);
                }
                handler.onPingReq(this, (MqttPingReq) message, new Runnable() {
                    @Override
                    public void run() {
                        MqttPingResp pingResp = new MqttPingResp();
                        onMessage(pingResp);
                    }
                });
                break;
            // nothing to do for these message types
            case 2:
            case 7:
            case 9:
            case 11:
            case 13:
            case 14:
                break;
            // internal subscribe request
            case 2147483646:
                MqttSubscribe subscribe = (MqttSubscribe) message;
                if (handler != null) {
                    // With a null callback there is no Runnable to run, so nothing is queued back
                    // for this request.
                    handler.onSubscribeInternal(this, subscribe, null);
                }
                break;
            default:
                XLog.d(TAG, "unknown msgType:" + message.getMsgType());
                break;
        }
    }

    private int getPeerPort() {
        if (getAddress() != null) {
            return getAddress().getPort();
        }
        return 0;
    }

    /**
     * Returns an empty string when the address has no IP, and that empty string then serves as the
     * clientIds key.
     */
    private String getPeerIp() {
        if (getAddress().getIPaddress() == null) {
            return "";
        }
        return getAddress().getIPaddress().getHostAddress();
    }

    private void scheduleKeepAlive(String clientId, int keepAlive) {
        // A loopback peer returns here before any task is created. Since tasks are created only in
        // this method, local clients never get a keep-alive task.
        if (getAddress().getIPaddress() != null && getAddress().getIPaddress().isLoopbackAddress()) {
            //local host do not need keep alive
            return;
        }
        // At most one task is pending at a time. The old task is cancelled before any replacement
        // is scheduled, and also when keepAlive is 0.
        if (keepAliveTask != null) {
            keepAliveTask.cancel();
            keepAliveTask = null;
        }
        // A keepAlive of 0 disables the keep-alive, so no task is scheduled.
        if (keepAlive == 0) {
            return;
        }
        KeepAliveInfo info = new KeepAliveInfo(clientId, keepAlive);
        keepAliveTask = new KeepAliveTask(info);
        try {
            // The timeout is 2.5 times the keep-alive interval, in milliseconds: 60 s gives 150000
            // ms. Scheduling on a
            // cancelled or null timer throws and is only logged.
            keepAliveTimer.schedule(this.keepAliveTask, (long) (keepAlive * 1000 * 2.5f));
        } catch (Exception ex) {
            XLog.e(TAG, "warning: rescheduleKeepAliveTimeout but timer has been closed, ignore this");
        }
    }

    private void enqueueMessage(Message message) {
        // Messages are dropped until connect() creates the queue. The queue is unbounded, so put
        // fails only when interrupted, and then the message is lost after logging.
        if (message == null || messageQueue == null) {
            return;
        }
        try {
            messageQueue.put(message);
        } catch (InterruptedException ex) {
            XLog.d(TAG, "dispatchProcessedMsg error:" + ex.getMessage());
        }
    }

    public void onMessage(MqttMessage message) {
        // Each reply is wrapped in a gateway Message that carries this connection's address, then
        // queued for the run() thread.
        Message msg = new Message(getAddress());
        msg.setType(2);
        msg.setMqttMessage(message);

        enqueueMessage(msg);
    }

    private void notifyKeepAliveTimeout(String clientId) {
        XLog.d(TAG, "client [" + clientId + ":" + getAddress() +"] keepAlive timeout!");
        // The timeout is queued as a control message, so the dispatcher receives it in order after
        // any replies already queued.
        ControlMessage cmsg = new ControlMessage();
        cmsg.setMsgType(1);
        Message msg = new Message(this.getAddress());
        msg.setType(3);
        msg.setControlMessage(cmsg);

        enqueueMessage(msg);
    }

    @Override
    public void connect() {
        XLog.d(TAG, "client [" + this.getAddress() + "] start connect");
        // The queue and timer are created anew on every connect(). disconnect() cancels and nulls
        // the timer, so any later scheduling attempt only logs a warning.
        this.messageQueue = new LinkedBlockingQueue<>();
        this.keepAliveTimer = new Timer();

        if (this.getListener() != null) {
            this.getListener().onConnected(this.getBorkerIp(), this.getBorkerPort());
        }
        if (handler != null) {
            handler.onClientConnected(this.getAddress());
        }
        // running is set before the thread starts so that the thread's first loop check passes.
        running = true;
        thread = new Thread(this, TAG);
        thread.start();
    }

    @Override
    public void disconnect() {
        XLog.d(TAG, "client [" + this.getAddress() + "] start disconnect");
        // Queued replies are discarded, and the timer is cancelled so no further scheduled timeout
        // runs.
        if (this.messageQueue != null) {
            this.messageQueue.clear();
        }
        if (keepAliveTask != null) {
            keepAliveTask.cancel();
            keepAliveTask = null;
        }
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
        shutdown();
    }

    @Override
    public void shutdown() {
        XLog.d(TAG, "client [" + this.getAddress() + "] shutdown");
        // Clearing running alone would leave run() blocked in take(). The queued marker wakes the
        // thread; once the marker is passed on, the loop sees running false and exits.
        running = false;
        onMessage(new ShutdownMessage());
    }

    /**
     * An empty packet whose only use is to wake the run() thread during shutdown.
     */
    private static class ShutdownMessage extends MqttMessage {
        @Override
        public byte[] toBytes() {
            return new byte[0];
        }
    }

    private Thread thread;
    /**
     * Runs until shutdown, then reports the disconnect and frees this IP's clientIds entry, if it
     * still holds this connection's id, so a later CONNECT from it is not a duplicate.
     */
    @Override
    public void run() {
        while (running) {
            processNextMessage();
        }
        XLog.d(TAG, "exit run() -> " + getPeerIp() + " clientId:" + clientId);
        if (this.getListener() != null) {
            this.getListener().onDisconnected(this.getBorkerIp(), this.getBorkerPort());
        }
        if (handler != null) {
            handler.onClientDisconnected(this.getAddress());
        }
        clientIds.remove(getPeerIp(), clientId);
    }

    private void processNextMessage() {
        Message msg = null;
        try {
            // Blocks until a message is queued. On interruption the stack trace is printed and the
            // loop checks running again.
            msg = messageQueue.take();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            return;
        }
        // Every queued message, including the shutdown marker, is handed to the dispatcher.
        this.getDispatcher().putMessage(msg);
    }

    private static class KeepAliveInfo {
        public String clientId;
        public int keepAlive;

        public KeepAliveInfo(String clientId, int keepAlive) {
            this.clientId = clientId;
            this.keepAlive = keepAlive;
        }
    }

    /**
     * Fires once after 2.5 keep-alive intervals with no activity. It reports a timeout only while
     * keepAliveTimer is still set, and disconnect() clears that field.
     */
    private class KeepAliveTask extends TimerTask {
        private KeepAliveInfo info;

        public KeepAliveTask(KeepAliveInfo info) {
            this.info = info;
        }

        public KeepAliveInfo getInfo() {
            return info;
        }

        @Override
        public void run() {
            if (keepAliveTimer != null) {
                this.cancel();
                notifyKeepAliveTimeout(info.clientId);
            }
        }
    }

    /**
     * Implemented inside LocalMqttConnection's constructor and handed to
     * BrokerEventListener.registerSink.
     */
    public interface ClientSink {
        void onMessage(MqttMessage message);
        void onKeepAliveExpired();
    }
}
