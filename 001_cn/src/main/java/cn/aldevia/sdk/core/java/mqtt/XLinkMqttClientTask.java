/*
 * Extends the generic MQTT client task with credentials and event fan-out to callbacks. The
 * builder supplies username, auth code, keep-alive and clean-session. configure copies them into
 * the connect options, or marks the task failed when no auth code is given, and onRetry then
 * declines to retry that error. Connect success, connect failure and arriving messages reach each
 * registered MqttClientCallback after the superclass has handled them, and a successful connect
 * also notifies dependent tasks with this task as the result data.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.SmoothedRTTs;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreErrorCode;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.task.Task;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class XLinkMqttClientTask<T> extends MqttClientTask<T> {
    private static final String TAG = "XLinkMQTTClientTask";
    /**
     * A copy-on-write list, so callbacks may add or remove listeners while a notification loop
     * runs over a snapshot.
     */
    private List<MqttClientCallback> listeners = new CopyOnWriteArrayList<>();
    private String username;
    private String authCode;
    private boolean cleanSession;
    /**
     * One instance per task, handed out by getSmoothedRtts.
     */
    private SmoothedRTTs rtts;
    private int keepAlive;
    private int randomId;

    protected XLinkMqttClientTask(Builder builder) {
        super(builder);
        this.username = builder.username;
        this.cleanSession = builder.cleanSession;
        this.authCode = builder.authCode;
        this.keepAlive = builder.keepAlive;
        this.rtts = new SmoothedRTTs();
        this.randomId = new java.util.Random().nextInt();
    }

    @Override
    protected void configure(MqttClient.ConnectOptions options) {
        super.configure(options);

        // An empty auth code leaves the options as the superclass set them and fails the task with
        // ERROR_AUTH_CODE_NOT_PROVIDED, which onRetry treats as final.
        if (StringUtil.isEmpty(authCode)) {
            setError(new XLinkCoreException("auth code is null", XLinkCoreErrorCode.ERROR_AUTH_CODE_NOT_PROVIDED));
        } else {
            // The username and the auth code are the MQTT username and password.
            options.username = this.username;
            options.password = authCode;
            options.cleanSession = cleanSession;
            options.keepAliveSeconds = keepAlive;
            // A fixed 15 second timeout that the builder cannot change.
            options.timeoutSeconds = 15;
        }
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        XLog.d(TAG, "onConnected() called with: clientId=" + getClientId() + " tag=" + getTag());

        // Dependent tasks receive this client task itself as the result data.
        Task.Result result = new Task.Result();
        result.data = this;
        this.notifyDependence(result);
        if (listeners != null) {
            for (MqttClientTask.MqttClientCallback l : listeners) {
                l.onConnectSuccess();
            }
        }

    }

    @Override
    protected void onMessageArrived(int msgId, String topic, byte[] payload) {
        super.onMessageArrived(msgId, topic, payload);
        if (listeners != null) {
            for (MqttClientTask.MqttClientCallback l : listeners) {
                l.onMessage(msgId, topic, payload);
            }
        }
    }


    @Override
    protected void onConnectFailed(int reason) {
        super.onConnectFailed(reason);
        XLog.d(TAG, "onDisconnected() called with: " + getClientId() + " code:" + reason);
        if (listeners != null) {
            for (MqttClientTask.MqttClientCallback l : listeners) {
                l.onConnectFailure(reason);
            }
        }

    }

    @Override
    public void onStop(Task<T> task, Task.Result<T> result) {
        super.onStop(task, result);
    }

    /**
     * No retry if the auth code was not provided.
     */
    @Override
    public boolean onRetry(Task.Result<T> result) {
        // Any other error, or none, falls back to the superclass retry rule.
        if (result.error != null && result.error instanceof XLinkCoreException) {
            switch (((XLinkCoreException) result.error).getErrorCode()) {
                case ERROR_AUTH_CODE_NOT_PROVIDED:
                    return false;
                default:
                    break;
            }
        }

        return super.onRetry(result);
    }

    public void addListener(MqttClientCallback callback) {
        // Duplicates are ignored, so a callback added twice is called once per event.
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
    }


    public void removeListener(MqttClientCallback callback) {
        listeners.remove(callback);
    }

    public SmoothedRTTs getSmoothedRtts() {
        return rtts;
    }


    /**
     * B is the concrete builder type, so each setter returns (B) this and chained calls keep
     * subclass setters in reach; cleanSession defaults to true and keepAlive to 0 unless set.
     */
    public static abstract class Builder<T extends XLinkMqttClientTask<V>, B extends Builder, V> extends MqttClientTask.MqttClientTaskBuilder<T, B, V> {
        private String username;
        private boolean cleanSession = true;
        private int keepAlive;
        private String authCode;

        public Builder() {
            super();
        }

        public B keepAlive(int keepAlive) {
            this.keepAlive = keepAlive;
            return (B) this;
        }

        public B username(String username) {
            this.username = username;
            return (B) this;
        }

        public B authCode(String authCode) {
            this.authCode = authCode;
            return (B) this;
        }
    }
}
