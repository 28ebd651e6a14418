/*
 * Drives MQTT keep-alive pings from a java.util.Timer for the Paho client and leaves three hooks
 * for subclasses. Paho calls init with its ClientComms, then start, then schedule for each later
 * ping, and stop at shutdown. Each timer task calls onPingStart, asks ClientComms to check for
 * activity, and maps the result to onPingSuccess or onPingFailure.
 */
package cn.aldevia.sdk.core.java.mqtt;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

/**
 * 说明:paho mqtt ping sender impl
 */

public abstract class PahoMqttPingSender implements MqttPingSender {
    private static final String TAG = "PahoMqttPingSender";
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
        // A new Timer is created on each start because a cancelled Timer cannot schedule again.
        // schedule relies on this field, so start must come first. The first check waits the
        // keep-alive interval taken from ClientComms.
        pingTimer = new Timer();
        pingTimer.schedule(new PingTask(), clientComms.getKeepAlive());
    }

    @Override
    public void stop() {
        if (pingTimer != null) {
            pingTimer.cancel();
        }
    }

    @Override
    public void schedule(long delayInMilliseconds) {
        // Adds another one-shot task; each check is scheduled on its own rather than as a
        // repeating task.
        pingTimer.schedule(new PingTask(), delayInMilliseconds);
    }

    public abstract void onPingStart();

    public abstract void onPingSuccess();

    public abstract void onPingFailure(Throwable cause);

    private class PingTask extends TimerTask {

        @Override
        public void run() {
            onPingStart();
            clientComms.checkForActivity(new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    onPingSuccess();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken,
                                      Throwable exception) {
                    onPingFailure(exception);
                }
            });
        }
    }
}
