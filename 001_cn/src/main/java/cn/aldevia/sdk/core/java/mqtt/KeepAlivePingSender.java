/*
 * Sends MQTT keep-alive pings for a Paho client on a java.util.Timer and leaves the reaction to
 * each ping to subclasses through three hooks. Paho calls init with its ClientComms first, then
 * start. Each timer run asks ClientComms to check for activity and passes the result to onPingAck
 * or onPingFailure.
 */
package cn.aldevia.sdk.core.java.mqtt;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

public abstract class KeepAlivePingSender implements MqttPingSender {
    private ClientComms clientComms;
    private Timer pingTimer;

    @Override
    public void init(ClientComms comms) {
        if (comms == null) {
            throw new IllegalArgumentException("ClientComms cannot be null.");
        }
        this.clientComms = comms;
    }

    @Override
    public void start() {
        pingTimer = new Timer();
        // Each task runs once, so further pings happen only when schedule is called with the next
        // delay. The first ping waits for the keep-alive value that ClientComms reports, used as
        // milliseconds.
        pingTimer.schedule(new KeepAliveTask(), clientComms.getKeepAlive());
    }

    @Override
    public void stop() {
        if (pingTimer != null) {
            pingTimer.cancel();
        }
    }

    @Override
    public void schedule(long delayInMilliseconds) {
        pingTimer.schedule(new KeepAliveTask(), delayInMilliseconds);
    }

    private class KeepAliveTask extends TimerTask {
        @Override
        public void run() {
            onPingStart();
            clientComms.checkForActivity(new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken token) {
                    onPingAck();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    onPingFailure(exception);
                }
            });
        }
    }

    public abstract void onPingStart();

    public abstract void onPingAck();

    public abstract void onPingFailure(Throwable exception);
}
