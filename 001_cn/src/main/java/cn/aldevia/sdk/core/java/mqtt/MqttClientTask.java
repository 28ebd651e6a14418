/*
 * Runs one MQTT client as a retryable task. onStart checks the host URL, builds a client through
 * the overridable createClient and calls init with a listener; execute then connects with options
 * a subclass may fill in configure. Connect results, lost connections and arriving messages set
 * the connected flag, then go first to the builder's MqttClientCallback and then to the protected
 * hooks onConnected, onConnectFailed and onMessageArrived. publish, subscribe and unsubscribe
 * forward to the client only while it exists and connected is true. onStop disconnects and
 * releases the client. The builder pins timeout, total timeout and retry count to 0.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.task.MaxRetryTask;
import cn.aldevia.sdk.task.RetryUntilTimeoutTask;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.exception.InterruptTaskException;

import java.util.HashMap;
import java.util.Map;

public class MqttClientTask<T> extends RetryUntilTimeoutTask<T> {
    private static final String TAG = "MQTTClientTask";
    private static final Map<MQTTQoS, Integer> qosMap = new HashMap<>();

    static {
        qosMap.put(MQTTQoS.AT_MOST_ONCE, 0);
        qosMap.put(MQTTQoS.AT_LEAST_ONCE, 1);
        qosMap.put(MQTTQoS.EXACTLY_ONCE, 2);
    }

    private String hostUrl;
    private String clientId;

    /**
     * Null until onStart creates it, and again after the task is stopped.
     */
    MqttClient client;

    private MqttClientCallback listener;

    /**
     * Holds the last connect outcome reported through the client's callbacks, not the value of the
     * client's own isConnected.
     */
    private boolean connected = false;

    public MqttClientTask(MqttClientTaskBuilder builder) {
        super(builder);
        this.hostUrl = builder.hostUrl;
        this.clientId = builder.clientId;
        this.listener = builder.listener;
    }

    public void execute() {
        MqttClient.ConnectOptions options = new MqttClient.ConnectOptions();
        // A subclass may change the options here before connecting; for example, timeoutSeconds
        // otherwise stays at 15.
        this.configure(options);

        XLog.d(TAG, "mqtt connecting to " + hostUrl + " with timeout " + options.timeoutSeconds);

        // client is set only by onStart, so execute needs a successful onStart before it runs.
        client.connect(options, new MqttClient.ConnectCallback() {

            @Override
            public void onConnectResult(int code) {
                XLog.e(TAG, "connect " + hostUrl + " code:" + code);
                // A call with a result code counts as a failure: the code goes to the listener and
                // then to onConnectFailed.
                connected = false;

                if (listener != null) {
                    listener.onConnectFailure(code);
                }
                MqttClientTask.this.onConnectFailed(code);
            }

            @Override
            public void onSuccess() {
                XLog.d(TAG, "connect " + hostUrl + " onSuccess");
                // connected is set before anyone is notified, so a listener's onConnectSuccess can
                // already publish.
                connected = true;

                if (listener != null) {
                    listener.onConnectSuccess();
                }
                MqttClientTask.this.onConnected();
            }

            @Override
            public void onFailure(Throwable cause) {
                XLog.e(TAG, "connect " + hostUrl + " onFailure:", cause);
                connected = false;

                if (listener != null) {
                    // Failures without a result code, here and on connection loss, are reported as
                    // code 0.
                    listener.onConnectFailure(0);
                }

                MqttClientTask.this.onConnectFailed(0);
            }
        });
    }

    @Override
    public void onStop(Task<T> task, Task.Result<T> taskResult) {
        super.onStop(task, taskResult);
        XLog.d(TAG, "MQTTClient stop and deinit");
        // Only a connected client is disconnected; every client is released and its reference
        // cleared.
        if (client != null) {
            if (client.isConnected()) {
                client.disconnect();
            }
            client.release();
            // Once client is cleared, later publish, subscribe and unsubscribe calls fail the
            // guard and record an error on the task.
            client = null;
        }
    }

    @Override
    public void onStart(Task<T> task) {
        super.onStart(task);

        // An empty host records an error and returns before any client exists, so client stays
        // null.
        if (StringUtil.isEmpty(hostUrl)) {
            setError(new InterruptTaskException("host url is empty."));
            return;
        }

        // The overridable factory is called once for each start.
        client = createClient();
        try {
            XLog.d(TAG, "init client :" + clientId);

            // The listener is registered at init, before execute connects, so connection loss and
            // incoming messages both arrive through it.
            client.init(hostUrl, clientId, new MqttClient.MqttEventListener() {

                @Override
                public void onConnectionLost(Throwable cause) {
                    XLog.d(TAG, hostUrl + " -> connectionLost() called with: " + cause.getMessage());

                    if (cause instanceof XLinkCoreException) {
                    }
                    connected = false;
                    if (listener != null) {
                        listener.onConnectFailure(0);
                    }
                    MqttClientTask.this.onConnectFailed(0);
                }

                @Override
                public void onMessageArrived(int msgId, String topic, byte[] payload) {
                    if (MqttClientTask.debugEnabled) {
                        XLog.d(TAG, hostUrl + " -> messageArrived() called with: "
                                + "topic = [" + topic + "], body = [" + ByteUtil.bytesToHex(payload) + "]");
                    }
                    if (listener != null) {
                        listener.onMessage(msgId, topic, payload);
                    }
                    MqttClientTask.this.onMessageArrived(msgId, topic, payload);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            // Errors from init, including the unchecked rethrow from LocalMqttClient, become
            // InterruptTaskException so that the task is not retried.
            setError(new InterruptTaskException("mqtt client init error:" + ex.getMessage()));
            return;
        }
    }

    protected void configure(MqttClient.ConnectOptions options) {

    }

    protected MqttClient createClient() {
        return new PahoMqttClientImpl();
    }

    protected void onConnected() {
    }

    protected void onConnectFailed(int code) {
    }

    protected void onMessageArrived(int msgId, String topic, byte[] payload) {
    }

    @Override
    public boolean onRetry(Task.Result<T> taskResult) {
        // InterruptTaskException marks errors that a retry cannot cure, such as an empty host or a
        // failed init, so no retry is made. Other results follow the base retry rule.
        if (taskResult.error != null && taskResult.error instanceof InterruptTaskException) {
            return false;
        }
        return super.onRetry(taskResult);
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Static, so setting it turns on hex payload logging for every MqttClientTask at once.
     */
    public static boolean debugEnabled = false;

    public boolean isConnected() {
        return this.connected;
    }

    public void publish(final String topic, final byte[] payload,
                        final MQTTQoS qoS, final boolean retain,
                        MqttClient.PublishCallback callback) {

        // Calling before a successful connect, or after onStop, records an error on the task
        // instead of throwing, and the callback is never invoked.
        if (client == null || !isConnected()) {
            XLog.e(TAG, "mqtt client has closed, check if sdk started or user did login ");
            setError(new NullPointerException("client has not connected to broker"));
            return;
        }

        if (debugEnabled) {
            XLog.d(TAG, hostUrl + " <- publish() called with: " + "topic = [" + topic + "], eventPayload = [" + ByteUtil.bytesToHex(payload) + "], qos = [" + qoS + "], retain = [" + retain + "]");
        }

        client.publish(topic, payload, qoS, retain, callback);
    }

    public void subscribe(final String[] topics, MQTTQoS qoS, MqttClient.SubscribeCallback callback) {

        if (client == null || !isConnected()) {
            XLog.e(TAG, "mqtt client has closed, check if sdk started or user did login ");
            setError(new NullPointerException("client has not connected to broker"));
            return;
        }

        // The same guard as publish applies; the debug log is written only after the request has
        // been handed to the client.
        client.subscribe(topics, qoS, callback);

        if (debugEnabled) {
            XLog.d(TAG, hostUrl + " -> subscribeTopic() called with: " + "topics = [" + CommonUtil.dumpObjectArray(topics) + "], qoS = [" + qoS + "]");
        }
    }

    public void unsubscribe(String[] topics, MqttClient.UnsubscribeCallback callback) {

        if (client == null || !isConnected()) {
            XLog.e(TAG, "mqtt client has closed, check if sdk started or user did login ");
            setError(new NullPointerException("client has not connected to broker"));
            return;
        }

        client.unsubscribe(topics, callback);

        if (debugEnabled) {
            XLog.d(TAG, hostUrl + " -> unsubscribeTopic() called with: " + "topics = [" + CommonUtil.dumpObjectArray(topics) + "]");
        }
    }

    /**
     * T is the task type, B is the concrete builder returned by the chained setters, and V is the
     * task result type.
     */
    public static class MqttClientTaskBuilder<T extends MqttClientTask<V>, B extends MqttClientTaskBuilder, V>
            extends RetryUntilTimeoutTask.Builder<T, B, V> {
        private String hostUrl;
        private String clientId;
        private MqttClientCallback listener;

        public MqttClientTaskBuilder() {
            // The overridden setTimeout, setTotalTimeout and setMaxRetryCount all route to these
            // resets, so no caller can give this builder other values.
            this.resetTimeout(0);
            this.resetTotalTimeout(0);
            this.resetMaxRetryCount(0);
        }

        protected String getHostUrl() {
            return hostUrl;
        }

        public T createTask() {
            // Builds a plain MqttClientTask; the cast to T is not checked here at run time.
            return (T) new MqttClientTask<V>(this);
        }

        public B setListener(MqttClientCallback listener) {
            this.listener = listener;
            return (B) this;
        }

        public B setHostUrl(String hostUrl) {
            this.hostUrl = hostUrl;
            return (B) this;
        }

        public B setClientId(String clientId) {
            this.clientId = clientId;
            return (B) this;
        }

        // the reset methods always apply 0, whatever value is passed
        public B resetTimeout(int timeout) {
            super.setTimeout(0);
            return (B) this;
        }

        public B resetTotalTimeout(int totalTimeout) {
            super.setTotalTimeout(0);
            return (B) this;
        }

        public B resetMaxRetryCount(int retryCount) {
            super.setMaxRetryCount(0);
            return (B) this;
        }

        @Override
        public Task.Builder setTimeout(int timeout) {
            return resetTimeout(timeout);
        }

        @Override
        public RetryUntilTimeoutTask.Builder setTotalTimeout(int totalTimeout) {
            return resetTotalTimeout(totalTimeout);
        }

        @Override
        public MaxRetryTask.Builder setMaxRetryCount(int retryCount) {
            return resetMaxRetryCount(retryCount);
        }


        /**
         * build returns whatever createTask returns, so overriding createTask also changes what
         * build produces.
         */
        public Task build() {
            return createTask();
        }

    }

    /**
     * Its methods are called from the connect and event callbacks, each time before the task's own
     * protected hook.
     */
    public interface MqttClientCallback {
        void onConnectSuccess();

        void onConnectFailure(int code);

        void onMessage(int msgId, String topic, byte[] payload);
    }
}
