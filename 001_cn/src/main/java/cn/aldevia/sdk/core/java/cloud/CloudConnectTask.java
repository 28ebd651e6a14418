/*
 * Keeps one MQTT cloud connection alive as a retrying task, using a three-state machine
 * (disconnected, connecting, connected) whose events are posted to the main looper. execute()
 * posts CONNECT_MQTT while disconnected, and entering the connecting state builds and submits an
 * MQTT client task. That client's callbacks post MQTT_CONNECTED, MQTT_DISCONNECTED or
 * CONNECT_MQTT_FAIL back into the machine; a connect then triggers topic subscription, and
 * TOPICS_REGISTERED moves to connected. Failures and plain disconnects set an error so the retry
 * base class runs execute() again after onNextRetryInterval. A user disconnect, or a cloud
 * disconnect with a nonzero reason, cancels the task and sets a flag that a later execute() turns
 * into a final result.
 */
package cn.aldevia.sdk.core.java.cloud;

import android.os.Looper;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StateMachine;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreErrorCode;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.java.SSLFactoryProviderable;
import cn.aldevia.sdk.core.java.mqtt.MqttClient;
import cn.aldevia.sdk.core.java.mqtt.XLinkMqttClientTask;
import cn.aldevia.sdk.core.java.mqtt.MqttConnection;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.task.RetryUntilTimeoutTask;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListener;
import cn.aldevia.sdk.task.exception.InterruptTaskException;

import java.util.ArrayList;
import java.util.List;

/**
 * The Integer result is only set to -1 after a user disconnect or -2 after a cloud disconnect;
 * while it stays null, onRetry lets the base class keep retrying.
 */
public class CloudConnectTask extends RetryUntilTimeoutTask<Integer> {

    /**
     * Owned by this task: it is cancelled and nulled before each rebuild, on any disconnect and in
     * onStop, so it is null whenever no attempt is in flight.
     */
    private XLinkMqttClientTask mqttClient;
    private String[] topics;
    private MQTTQoS qosLevel;
    private String productKey;
    private int deviceId;
    private String deviceSecret;
    private boolean cleanSession = false;
    private MessageCallback messageCallback;
    /**
     * In the shown code this only ever holds the builder's listener, so it has zero or one entry.
     */
    private List<ConnectionListener> listeners = new ArrayList<>();
    private String username;
    private SSLFactoryProviderable sslFactoryProvider;
    private String loginToken;
    private CloudConnectTask.DisconnectedState disconnectedState;
    private CloudConnectTask.ConnectedState connectedState;
    private CloudConnectTask.ConnectingState connectingState;
    private StateMachine stateMachine;
    /**
     * Set by disconnect() and again when the disconnected state handles USER_DISCONNECT; execute()
     * checks it first, so it outranks every other path.
     */
    private boolean userDisconnected;
    /**
     * Set only when MQTT reports a disconnect with a nonzero reason code.
     */
    private boolean cloudDisconnected;
    /**
     * While true, onNextRetryInterval returns a fixed 1000 ms instead of the backoff.
     */
    private boolean quickRetrying;
    private int retryCountBeforeQuick = 0;// 快速模式前的初始重试次数

    private CloudConnectTask(CloudConnectTaskBuilder builder) {
        super(builder);
        this.productKey = builder.productKey;
        this.deviceId = builder.deviceId;
        this.deviceSecret = builder.deviceSecret;
        this.username = builder.username;
        this.loginToken = builder.loginToken;
        this.cleanSession = builder.cleanSession;
        this.sslFactoryProvider = builder.sslFactoryProvider;
        this.topics = builder.topics;
        this.qosLevel = builder.qosLevel;
        this.messageCallback = builder.messageCallback;
        if (builder.connectionListener != null) {
            this.listeners.add(builder.connectionListener);
        }
        this.initStates();
    }

    private void initStates() {
        // Bound to the main looper, so every onEnter below and each posted event runs on the main
        // thread, whichever thread posted it.
        this.stateMachine = new StateMachine(Looper.getMainLooper());
        this.disconnectedState = new CloudConnectTask.DisconnectedState();
        this.connectedState = new CloudConnectTask.ConnectedState();
        this.connectingState = new CloudConnectTask.ConnectingState();
        // The self-link lets a USER_DISCONNECT received while already disconnected still run
        // DisconnectedState.onEnter, which cancels the task and releases the client.
        this.disconnectedState.linkTo(this.disconnectedState, CloudConnectTask.ConnectEvent.USER_DISCONNECT);
        this.disconnectedState.linkTo(this.connectingState, CloudConnectTask.ConnectEvent.CONNECT_MQTT);
        // Lets a late MQTT_CONNECTED jump straight to connected without subscribing;
        // ConnectedState.onEnter treats this as a real connect.
        this.disconnectedState.linkTo(this.connectedState, CloudConnectTask.ConnectEvent.MQTT_CONNECTED);
        this.connectingState.linkTo(this.disconnectedState, CloudConnectTask.ConnectEvent.CONNECT_MQTT_FAIL);
        this.connectingState.linkTo(this.disconnectedState, CloudConnectTask.ConnectEvent.USER_DISCONNECT);
        this.connectingState.linkTo(this.disconnectedState, CloudConnectTask.ConnectEvent.MQTT_DISCONNECTED);
        this.connectingState.linkTo(this.connectedState, CloudConnectTask.ConnectEvent.TOPICS_REGISTERED);
        // The self-link on MQTT_CONNECTED keeps the machine in connecting and re-enters it, which
        // is how subscribeTopics gets called.
        this.connectingState.linkTo(this.connectingState, CloudConnectTask.ConnectEvent.MQTT_CONNECTED);
        this.connectedState.linkTo(this.disconnectedState, CloudConnectTask.ConnectEvent.MQTT_DISCONNECTED);
        this.connectedState.linkTo(this.disconnectedState, CloudConnectTask.ConnectEvent.USER_DISCONNECT);
        // Starting in the disconnected state makes getStatus() report DISCONNECTED, so the first
        // execute() posts CONNECT_MQTT.
        this.stateMachine.start(this.disconnectedState);
    }

    /**
     * Called by the retry base class for each attempt. Terminal flags are checked before status,
     * so after a disconnect no new connect is started.
     */
    public void execute() {
        if (this.userDisconnected) {
            if (!this.stateMachine.getCurrentState().isEqualState(CloudConnectTask.DisconnectedState.class)) {
                // Listeners hear DISCONNECTED with -1 only if the machine has not already reached
                // the disconnected state.
                this.notifyListeners(CloudConnectTask.NotifyPhase.DISCONNECTED, -1);
            }

            this.setResult(-1);
        } else if (this.cloudDisconnected) {
            this.notifyListeners(CloudConnectTask.NotifyPhase.DISCONNECTED, -4);
            this.setResult(-2);
        } else if (this.getStatus() == CloudConnectTask.ConnectionStatus.DISCONNECTED) {
            // Nothing happens if a connection is already connecting or connected, so extra
            // execute() calls are harmless.
            this.stateMachine.postEvent(CloudConnectTask.ConnectEvent.CONNECT_MQTT);
        }

    }

    @Override
    public boolean onRetry(Result<Integer> lastResult) {
        if (lastResult.result != null) {
            return false;
        } else {
            if (lastResult.error != null && lastResult.error instanceof XLinkCoreException) {
                XLinkCoreErrorCode errorCode = ((XLinkCoreException) lastResult.error).errorCode;
                XLog.d("XLinkCoreCloudConnectio", "onRetry met error:" + errorCode);
                switch (errorCode) {
                    case ERROR_MQTT_CLIENT_INNER_ERROR:
                        return false;
                }
            }

            return super.onRetry(lastResult);
        }
    }

    @Override
    protected int onNextRetryInterval(int currentInterval) {
        // 快速模式才用1s，其它时候使用指数递退
        if (this.quickRetrying) {
            final int QUICK_RETRY_INTERVAL = 1000;// 快速断开重连延迟时间
            XLog.d("XLinkCoreCloudConnectio", "core cloud connection quick re-establish after " + QUICK_RETRY_INTERVAL + " milliseconds");
            return QUICK_RETRY_INTERVAL;
        }
        int interval = super.onNextRetryInterval(currentInterval);
        if (interval >= 0) {
            final int MAX_RECONNECT_FACTOR = 3;// 最大重连延迟因子
            final int RECONNECT_BASE_INTERVAL = 1000;// 重连延迟基数
            interval = (int) Math.pow(2.0D, (double) Math.min(this.getCurrentRetryCount(), MAX_RECONNECT_FACTOR)) * RECONNECT_BASE_INTERVAL;
        }
        XLog.d("XLinkCoreCloudConnectio", "core cloud connection re-establish after " + interval + " milliseconds");
        return interval;
    }

    @Override
    public void onStop(Task<Integer> task, Result<Integer> lastResult) {
        super.onStop(task, lastResult);
        if (this.mqttClient != null) {
            this.mqttClient.cancel();
            this.mqttClient = null;
        }
    }

    /**
     * Zeroes the retry count so backoff restarts at 1000 ms, and cancels the current wait,
     * presumably so the next attempt can run sooner.
     */
    public void resetRetry() {
        this.resetRetryCount();
        this.cancelWaiting();
    }

    /**
     * Records the current retry count in retryCountBeforeQuick. Enabling then zeroes the count;
     * disabling writes back the count recorded at the start of this same call.
     */
    public void enableQuickRetrying(boolean enable) {
        XLog.d("XLinkCoreCloudConnectio", "enableQuickRetrying: enable=" + enable);
        this.quickRetrying = enable;
        this.retryCountBeforeQuick = this.getCurrentRetryCount();
        if (quickRetrying) {
            this.resetRetryCount();
        } else {
            this.setRetryCount(retryCountBeforeQuick);
        }
    }

    /**
     * Any previous client is cancelled first, so at most one client task is ever held. The client
     * goes on this task's own executor queue, and all of its callbacks report back only by posting
     * events to the state machine.
     */
    private void initMqttClient() {
        if (this.mqttClient != null) {
            this.mqttClient.cancel();
            this.mqttClient = null;
        }

        XLog.d("XLinkCoreCloudConnectio", "initMQTTClient");
        this.mqttClient = MqttClientTask.newBuilder()
                .setClientId(String.valueOf(this.deviceId))
                .setAuthCode(this.computeDigest(this.deviceId, this.deviceSecret))
                .setProductKey(this.productKey)
                .setUsername(this.username)
                .setCleanSession(this.cleanSession)
                .setSslFactoryProvider(this.sslFactoryProvider)
                .setKeepAlive(XLinkCoreSDK.getInstance().getCoreXLinkMQTTClient().getKeepAlive())
                .setClientCallback(new MqttConnection.MqttClientCallback() {
                    @Override
                    public void onMqttConnected() {
                        XLog.d("XLinkCoreCloudConnectio", "MQTTClient connected");
                        CloudConnectTask.this.stateMachine.postEvent(CloudConnectTask.ConnectEvent.MQTT_CONNECTED);
                    }

                    @Override
                    public void onMqttDisconnected(int reason) {
                        XLog.d("XLinkCoreCloudConnectio", "MQTTClient disconnected");
                        // The reason code travels as the event object; DisconnectedState treats a
                        // nonzero code as a cloud-side disconnect that ends retrying.
                        CloudConnectTask.this.stateMachine.postEvent(CloudConnectTask.ConnectEvent.MQTT_DISCONNECTED, reason);
                    }

                    @Override
                    public void onMqttMessage(int msgType, String topic, byte[] payload) {
                        if (CloudConnectTask.this.messageCallback != null) {
                            CloudConnectTask.this.messageCallback.onMessage(msgType, topic, payload);
                        }

                    }
                })
                .setListener(new TaskListener<MqttClientTask>() {
                    public void onStart(Task<MqttClientTask> task) {
                        XLog.d("XLinkCoreCloudConnectio", "start connect to cloud server:" + CloudConnectTask.this.hashCode());
                    }

                    // Every error type posts CONNECT_MQTT_FAIL with the error attached, which
                    // sends the machine to disconnected and sets this task's error.
                    public void onError(Task<MqttClientTask> task, Throwable error) {
                        if (error instanceof XLinkCoreException) {
                            CloudConnectTask.this.stateMachine.postEvent(CloudConnectTask.ConnectEvent.CONNECT_MQTT_FAIL, error);
                        } else if (error instanceof InterruptTaskException) {
                            CloudConnectTask.this.stateMachine.postEvent(CloudConnectTask.ConnectEvent.CONNECT_MQTT_FAIL, error);
                        } else {
                            CloudConnectTask.this.stateMachine.postEvent(CloudConnectTask.ConnectEvent.CONNECT_MQTT_FAIL, error);
                        }

                    }

                    public void onRetry(Task<MqttClientTask> task, MqttClientTask result) {
                    }

                    public void onComplete(Task<MqttClientTask> task, MqttClientTask result) {
                    }
                })
                .create();
        this.getExecutor().getTaskQueue().submit(this.mqttClient);
    }

    /**
     * Hex MD5 of the decimal id joined directly to the secret, e.g. id 42 and secret "s" hash the
     * string "42s".
     */
    private String computeDigest(int deviceId, String deviceSecret) {
        String macStr = deviceId + deviceSecret;
        return ByteUtil.bytesToHex(ByteUtil.digestMD5(macStr.getBytes()));
    }

    /**
     * Runs only when re-entering connecting on MQTT_CONNECTED. With no topics configured it posts
     * TOPICS_REGISTERED at once, so an empty topic list still reaches connected.
     */
    private void subscribeTopics() {
        if (this.mqttClient == null) {
            this.stateMachine.postEvent(CloudConnectTask.ConnectEvent.CONNECT_MQTT_FAIL);
        } else if (this.topics != null && this.topics.length != 0) {
            this.mqttClient.subscribe(this.topics, this.qosLevel, new MqttClient.SubscribeCallback() {
                @Override
                public void onSubscribed() {
                    CloudConnectTask.this.stateMachine.postEvent(CloudConnectTask.ConnectEvent.TOPICS_REGISTERED);
                }

                @Override
                public void onSubscribeFailed(Throwable cause) {
                    CloudConnectTask.this.stateMachine.postEvent(CloudConnectTask.ConnectEvent.CONNECT_MQTT_FAIL, cause);
                }
            });
        } else {
            this.stateMachine.postEvent(CloudConnectTask.ConnectEvent.TOPICS_REGISTERED);
        }

    }

    /**
     * The flag is set before the event is posted, so an execute() that runs before the event is
     * handled already sees the disconnect. The null check covers calls made before initStates has
     * run.
     */
    public void disconnect() {
        this.userDisconnected = true;
        if (this.stateMachine != null) {
            this.stateMachine.postEvent(CloudConnectTask.ConnectEvent.USER_DISCONNECT);
        }
    }

    private void releaseMqttClient() {
        if (this.mqttClient != null) {
            this.mqttClient.cancel();
            this.mqttClient = null;
        }
    }

    /**
     * Any state other than disconnected or connected is reported as CONNECTING.
     */
    public CloudConnectTask.ConnectionStatus getStatus() {
        if (this.stateMachine.getCurrentState().isEqualState(CloudConnectTask.DisconnectedState.class)) {
            return ConnectionStatus.DISCONNECTED;
        } else {
            return this.stateMachine.getCurrentState().isEqualState(CloudConnectTask.ConnectedState.class) ? ConnectionStatus.CONNECTED : CloudConnectTask.ConnectionStatus.CONNECTING;
        }
    }

    /**
     * Does nothing when there are no listeners, and in that case notifyDependence is skipped too.
     * Dependents get the phase ordinal (CONNECTED 0, CONNECTING 1, DISCONNECTED 2); listeners get
     * errorCode, where -1 is user disconnect, -2 connect failure, -3 MQTT disconnect with reason 0
     * or no reason, and -4 cloud disconnect.
     */
    private void notifyListeners(CloudConnectTask.NotifyPhase notifyPhase, int errorCode) {
        if (this.listeners.size() != 0) {
            this.notifyDependence(new Result(notifyPhase.ordinal()));

            for (CloudConnectTask.ConnectionListener listener : this.listeners) {
                switch (notifyPhase) {
                    case DISCONNECTED:
                        listener.onDisconnected(this, errorCode);
                        break;
                    case CONNECTING:
                        listener.onConnecting(this, errorCode);
                        break;
                    case CONNECTED:
                        listener.onConnected(this, errorCode);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    public XLinkMqttClientTask getMqttClient() {
        return this.mqttClient;
    }

    public static CloudConnectTask.CloudConnectTaskBuilder builder() {
        return new CloudConnectTask.CloudConnectTaskBuilder();
    }

    enum ConnectEvent {
        CONNECT_MQTT,
        CONNECT_MQTT_FAIL,
        TOPICS_REGISTERED,
        MQTT_CONNECTED,
        MQTT_DISCONNECTED,
        USER_DISCONNECT
    }

    public enum ConnectionStatus {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * The order here sets the ordinals sent through notifyDependence, so reordering changes what
     * dependents receive.
     */
    enum NotifyPhase {
        CONNECTED,
        CONNECTING,
        DISCONNECTED
    }

    public interface ConnectionListener {
        void onDisconnected(CloudConnectTask task, int code);

        void onConnecting(CloudConnectTask task, int code);

        void onConnected(CloudConnectTask task, int code);
    }

    public interface MessageCallback {
        void onMessage(int msgType, String topic, byte[] payload);
    }

    public static class CloudConnectTaskBuilder extends RetryUntilTimeoutTask.Builder<CloudConnectTask, CloudConnectTask.CloudConnectTaskBuilder, Integer> {
        private String[] topics;
        private MQTTQoS qosLevel;
        private MessageCallback messageCallback;
        private String productKey;
        private int deviceId;
        private String deviceSecret;
        private String username;
        private String loginToken;
        private boolean cleanSession = false;
        private SSLFactoryProviderable sslFactoryProvider;
        private ConnectionListener connectionListener;

        /**
         * Timeouts are zeroed when the builder is made, so a task built without any setter also
         * has no per-attempt or total timeout.
         */
        public CloudConnectTaskBuilder() {
            this.resetTimeout(0);
            this.resetTotalTimeout(0);
        }

        public CloudConnectTask create() {
            return new CloudConnectTask(this);
        }

        public CloudConnectTask.CloudConnectTaskBuilder resetTimeout(int timeout) {
            // The timeout argument is ignored and 0 is always stored.
            super.setTimeout(0);
            return this;
        }

        public CloudConnectTask.CloudConnectTaskBuilder setLoginToken(String loginToken) {
            this.loginToken = loginToken;
            return this;
        }

        public CloudConnectTask.CloudConnectTaskBuilder setProductKey(String productKey) {
            this.productKey = productKey;
            return this;
        }

        public CloudConnectTask.CloudConnectTaskBuilder setDeviceId(int deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public CloudConnectTask.CloudConnectTaskBuilder setDeviceSecret(String deviceSecret) {
            this.deviceSecret = deviceSecret;
            return this;
        }

        public CloudConnectTask.CloudConnectTaskBuilder setUsername(String username) {
            this.username = username;
            return this;
        }

        public CloudConnectTask.CloudConnectTaskBuilder resetTotalTimeout(int totalTimeout) {
            super.setTotalTimeout(0);
            return this;
        }

        public CloudConnectTask.CloudConnectTaskBuilder setTopics(String[] topics, MQTTQoS qosLevel) {
            this.topics = topics;
            this.qosLevel = qosLevel;
            return this;
        }

        public CloudConnectTask.CloudConnectTaskBuilder setMessageCallback(MessageCallback messageCallback) {
            this.messageCallback = messageCallback;
            return this;
        }

        public CloudConnectTask.CloudConnectTaskBuilder setConnectionListener(ConnectionListener listener) {
            this.connectionListener = listener;
            return this;
        }

        public CloudConnectTask.CloudConnectTaskBuilder setCleanSession(boolean cleanSession) {
            this.cleanSession = cleanSession;
            return this;
        }

        public CloudConnectTask.CloudConnectTaskBuilder setSslFactoryProvider(SSLFactoryProviderable provider) {
            this.sslFactoryProvider = provider;
            return this;
        }

        // timeouts are always forced to 0 for this task
        @Override
        public CloudConnectTask.CloudConnectTaskBuilder setTotalTimeout(int totalTimeout) {
            return this.resetTotalTimeout(totalTimeout);
        }

        /**
         * Same as create(), kept as a second name.
         */
        public CloudConnectTask build() {
            return this.create();
        }

        @Override
        public CloudConnectTask.CloudConnectTaskBuilder setTimeout(int timeout) {
            return this.resetTimeout(timeout);
        }
    }

    private class ConnectedState extends StateMachine.State {
        public ConnectedState() {
            super("ConnectedState");
        }

        /**
         * Notifies CONNECTED with code 0 and zeroes the retry count only for the two real connect
         * paths: connecting plus TOPICS_REGISTERED, or disconnected plus MQTT_CONNECTED.
         */
        public void onEnter(StateMachine.State fromState, Enum<?> event, Object object) {
            if ((!fromState.isEqualState(CloudConnectTask.ConnectingState.class) || event != CloudConnectTask.ConnectEvent.TOPICS_REGISTERED)
                    && (!fromState.isEqualState(CloudConnectTask.DisconnectedState.class) || event != CloudConnectTask.ConnectEvent.MQTT_CONNECTED)) {
                ;
            } else {
                CloudConnectTask.this.resetRetryCount();
                CloudConnectTask.this.notifyListeners(NotifyPhase.CONNECTED, 0);
            }

        }
    }

    private class ConnectingState extends StateMachine.State {
        public ConnectingState() {
            super("ConnectingState");
        }

        /**
         * From disconnected on CONNECT_MQTT it announces CONNECTING and builds a fresh client; on
         * re-entry from itself on MQTT_CONNECTED it subscribes. Other entries do nothing.
         */
        public void onEnter(StateMachine.State fromState, Enum<?> event, Object object) {
            if (fromState.isEqualState(CloudConnectTask.DisconnectedState.class) && event == ConnectEvent.CONNECT_MQTT) {
                CloudConnectTask.this.notifyListeners(CloudConnectTask.NotifyPhase.CONNECTING, 0);
                CloudConnectTask.this.initMqttClient();
            } else if (fromState.isEqualState(CloudConnectTask.ConnectingState.class) && event == CloudConnectTask.ConnectEvent.MQTT_CONNECTED) {
                CloudConnectTask.this.subscribeTopics();
            }

        }
    }

    private class DisconnectedState extends StateMachine.State {
        public DisconnectedState() {
            super("DisconnectedState");
        }

        public void onEnter(StateMachine.State fromState, Enum<?> event, Object object) {
            // The condition accepts all three states as the source, so the event alone chooses the
            // action.
            if (fromState.isEqualState(CloudConnectTask.ConnectedState.class) || fromState.isEqualState(CloudConnectTask.ConnectingState.class) || fromState.isEqualState(CloudConnectTask.DisconnectedState.class)) {
                if (event == CloudConnectTask.ConnectEvent.CONNECT_MQTT_FAIL) {
                    CloudConnectTask.this.notifyListeners(CloudConnectTask.NotifyPhase.DISCONNECTED, -2);
                    // Setting an error ends the attempt with no result, so onRetry hands it to the
                    // base class and another execute() follows unless retries stop.
                    CloudConnectTask.this.setError(new XLinkCoreException("init mqtt client fail", XLinkCoreErrorCode.ERROR_MQTT_CLIENT_INIT_ERROR));
                    CloudConnectTask.this.releaseMqttClient();
                } else if (event == CloudConnectTask.ConnectEvent.USER_DISCONNECT) {
                    XLog.e("XLinkCoreCloudConnectio", "cloud disconnect with login token:***");
                    CloudConnectTask.this.userDisconnected = true;
                    // The task is cancelled rather than given an error, so the user disconnect
                    // ends the retry loop.
                    CloudConnectTask.this.cancel();
                    CloudConnectTask.this.releaseMqttClient();
                } else if (event == CloudConnectTask.ConnectEvent.MQTT_DISCONNECTED) {
                    // A nonzero reason is treated as the cloud closing the session: retrying stops
                    // and no listener is told here, since execute() reports -4 later if it runs.
                    if (object != null && object instanceof Integer) {
                        int code = (Integer) object;
                        if (code != 0) {
                            CloudConnectTask.this.cloudDisconnected = true;
                            XLog.d("XLinkCoreCloudConnectio", "cloud disconnect with code: " + code);
                            CloudConnectTask.this.cancel();
                            CloudConnectTask.this.releaseMqttClient();
                            return;
                        }
                    }

                    // Reason 0 or a missing reason counts as an ordinary drop, so the error lets
                    // the base class retry.
                    CloudConnectTask.this.notifyListeners(CloudConnectTask.NotifyPhase.DISCONNECTED, -3);
                    CloudConnectTask.this.setError(new XLinkCoreException("user disconnect mqtt client", XLinkCoreErrorCode.ERROR_MQTT_CLIENT_DISCONNECTED));
                    CloudConnectTask.this.releaseMqttClient();
                }
            }

        }
    }
}
