/*
 * Wraps an underlying MQTT client supplied by a subclass through createClient and fans its
 * connection, message and error events out to the config's listener and a set of added listeners.
 * The constructor builds the callbacks and initializes the client. connect() fills options from
 * the config and passes them with a connect callback, whose results flip the connected flag and
 * notify listeners. publish, subscribe and unsubscribe work only on a live, connected client and
 * otherwise report an error. A retry counter, reset whenever the connected state changes, drives
 * the backoff returned by getRetryInterval, and an RTT tracker keyed by the config's rttId
 * measures timing.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.SmoothedRTTs;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreConfig;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseMQTTClient {
    private static final String TAG = "MQTTClient";
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;
    public static final int STATE_RETRYING = 4;
    public static final int STATE_CLOSED = 5;

    /**
     * Maps each QoS enum value to its MQTT protocol level, 0 to 2.
     */
    private static final Map<MQTTQoS, Integer> QOS_CODES = new HashMap<>();

    static {
        QOS_CODES.put(MQTTQoS.AT_MOST_ONCE, 0);
        QOS_CODES.put(MQTTQoS.AT_LEAST_ONCE, 1);
        QOS_CODES.put(MQTTQoS.EXACTLY_ONCE, 2);
    }

    private static final long INITIAL_RETRY_INTERVAL_MS = 2000;
    private static final long MAX_RETRY_INTERVAL_MS = 16000;

    /**
     * Copy-on-write, so the notify loops iterate over a snapshot and a listener may add or remove
     * listeners from inside a callback without a ConcurrentModificationException.
     */
    private final Set<ClientListener> listeners = new CopyOnWriteArraySet<>();

    MqttClientInterface mqttClient;
    private SmoothedRTTs rttTracker;
    private ClientConfig config;
    /**
     * Changed only through setConnected, called from the callbacks; connecting below keeps
     * connect() from starting a second attempt while one is pending.
     */
    private boolean connected = false;
    private MqttClientInterface.ConnectCallback connectCallback;
    private MqttClientInterface.ClientCallback clientCallback;

    /**
     * Caches the last computed backoff; once it reaches the maximum, getRetryInterval returns the
     * maximum without recomputing until setConnected resets it.
     */
    private long retryIntervalMs = INITIAL_RETRY_INTERVAL_MS;
    private int retryCount = 0;

    private boolean connecting = false;

    /**
     * With an empty host the error is reported and the constructor returns early, leaving
     * mqttClient, both callbacks and rttTracker null; no listener has been added yet, so with the
     * default handleError only the config listener sees it.
     */
    public BaseMQTTClient(@NotNull ClientConfig config) {
        this.config = config;
        if (StringUtil.isEmpty(this.config.host)) {
            reportError(new XLinkCoreException("host url is empty.", XLinkErrorCodes.PARAMS_NOT_EXIST));
            return;
        }

        connectCallback = new ConnectCallbackImpl();
        clientCallback = new ClientCallbackImpl();
        rttTracker = new SmoothedRTTs();
        // initClient calls the abstract createClient while this constructor is still running, so
        // subclass fields are not yet assigned; createClient should read only from the config.
        initClient();
    }

    /**
     * After this, mqttClient is null, so publish, subscribe and unsubscribe report error 400203.
     * Both the config listener and added listeners stop receiving events.
     */
    public synchronized void close() {
        if (mqttClient != null) {
            mqttClient.disconnect();
            mqttClient.deinit();

            mqttClient = null;
        }
        listeners.clear();
        config.clientListener = null;
        connectCallback = null;
    }

    /**
     * Does nothing while connected or while an attempt is pending. retryCount rises before the
     * password check, so an attempt dropped for a missing password still lengthens the next
     * backoff.
     */
    public void connect() {
        if (!connected && !connecting) {
            connecting = true;
            retryCount++;
            MqttClientInterface.ConnectOption connectOption = new MqttClientInterface.ConnectOption();
            fillConnectOption(connectOption);
            // fillConnectOption has already reported the missing password; clearing connecting
            // lets a later connect() try again once a password is set.
            if (StringUtil.isEmpty(config.password)) {
                connecting = false;
                return;
            }

            XLog.d(TAG, "mqtt connecting to " + config.host + " with option = " + connectOption);

            // The outcome arrives through ConnectCallbackImpl, which clears connecting again.
            mqttClient.connect(connectOption, connectCallback);
        }
    }

    /**
     * The connected flag is not changed here; it changes only through the callbacks.
     */
    public void disconnect() {
        mqttClient.disconnect();
    }

    @NotNull
    public String getHost() {
        return config.host;
    }

    @Nullable
    public String getClientId() {
        return config.clientId;
    }

    /**
     * rttTracker is null when the constructor returned early on an empty host.
     */
    public int getRTT() {
        return rttTracker.getRTT();
    }

    public void resetTimer(int sessionId) {
        rttTracker.resetTimer(sessionId);
    }

    public int markCurrentTime(int sessionId) {
        return rttTracker.markCurrentTime(sessionId);
    }

    public boolean isConnected() {
        return connected;
    }

    public void addListener(ClientListener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(ClientListener l) {
        if (l != null && listeners.contains(l)) {
            listeners.remove(l);
        }
    }

    protected abstract MqttClientInterface createClient();

    /**
     * Copies credentials, session flag and keep-alive from the config and fixes the connect
     * timeout at 15. With an empty password it reports an error and leaves the option unfilled.
     */
    protected void fillConnectOption(MqttClientInterface.ConnectOption opt) {
        if (StringUtil.isEmpty(config.password)) {
            reportError(new XLinkCoreException("auth code is null", XLinkErrorCodes.PARAMS_NOT_EXIST));
            return;
        }
        opt.userName = config.userName;
        opt.password = config.password;
        opt.clearSession = config.clearSession;
        opt.keepAlive = config.keepAlive;
        opt.connectTimeout = 15;
    }

    /**
     * Unchecked cast: the type the caller assigns the result to must match the actual config
     * class, or a ClassCastException is thrown at that assignment.
     */
    protected <C extends ClientConfig> C getConfig() {
        return (C) config;
    }

    /**
     * These hooks forward to all listeners by default; a subclass that overrides one must call
     * super to keep the notification.
     */
    protected void handleConnectSuccess() {
        notifyConnected();
    }

    protected void handleDisconnected(int cause) {
        notifyDisconnected(cause);
    }

    protected void handlePublish(int msgId, String topic, byte[] payload) {
        notifyPublish(msgId, topic, payload);
    }

    protected void handleError(Throwable cause) {
        notifyError(cause);
    }

    protected void resetRttTimer() {
        resetTimer(config.rttId);
    }

    protected void markRttTime() {
        markCurrentTime(config.rttId);
    }

    private void initClient() {
        mqttClient = createClient();
        try {
            XLog.d(TAG, "init client [" + config.clientId + "] with host=" + config.host);
            mqttClient.init(config.host, config.clientId, clientCallback);
        } catch (Exception e) {
            e.printStackTrace();
            reportError(new XLinkCoreException("mqtt client init error:" + e.getMessage(), XLinkErrorCodes.MQTT_FAIL_CLIENT_INNER_ERROR, e));
        }
    }

    private void reportError(Throwable cause) {
        handleError(cause);
    }

    /**
     * Resets the backoff only on a real transition, so repeated failures while already
     * disconnected keep counting. For example, three failed attempts leave retryCount at 3 and
     * getRetryInterval returns 8000; the first success resets it to 0 and 2000.
     */
    private synchronized void setConnected(boolean connected) {
        if (connected != this.connected) {
            retryCount = 0;
            retryIntervalMs = INITIAL_RETRY_INTERVAL_MS;
        }
        this.connected = connected;
    }

    /**
     * The config listener is called first, then the added listeners in the order they were added.
     */
    private void notifyConnected() {
        if (config.clientListener != null) {
            config.clientListener.onConnected();
        }
        for (ClientListener l : listeners) {
            l.onConnected();
        }
    }

    private void notifyDisconnected(int cause) {
        if (config.clientListener != null) {
            config.clientListener.onDisconnected(cause);
        }
        for (ClientListener l : listeners) {
            l.onDisconnected(cause);
        }
    }

    private void notifyPublish(int msgId, String topic, byte[] payload) {
        if (config.clientListener != null) {
            config.clientListener.onPublish(msgId, topic, payload);
        }
        for (ClientListener l : listeners) {
            l.onPublish(msgId, topic, payload);
        }
    }

    private void notifyError(Throwable cause) {
        if (config.clientListener != null) {
            config.clientListener.onError(cause);
        }
        for (ClientListener l : listeners) {
            l.onError(cause);
        }
    }

    // Exponential backoff by retry count, clamped between the initial and maximum interval
    public long getRetryInterval() {
        // Traced: retryCount 0 gives 2^0*1000 = 1000, raised to 2000; 1 gives 2000, 2 gives 4000,
        // 3 gives 8000, 4 gives 16000, and 5 or more gives 16000. Only connect() raises
        // retryCount; this method just reads it.
        long result = 0;
        if (retryIntervalMs >= MAX_RETRY_INTERVAL_MS) {
            result = MAX_RETRY_INTERVAL_MS;
        } else {
            if (retryCount <= 4) {
                result = (long) Math.pow(2, retryCount) * 1000;
                if (result <= INITIAL_RETRY_INTERVAL_MS) {
                    result = INITIAL_RETRY_INTERVAL_MS;
                }
            } else {
                result = MAX_RETRY_INTERVAL_MS;
            }
            retryIntervalMs = result;
        }

        XLog.d(TAG, "MQTTClient retry interval " + result + " milliseconds in retry count " + this.retryCount);

        return result;
    }

    public void publish(String topic, byte[] body, MQTTQoS qoS, boolean retained, MqttClientInterface.PublishCallback callback) {
        // Needs both a live client and the connected flag. Otherwise the error goes to the
        // listeners through reportError and the callback is never invoked.
        if (mqttClient == null || !isConnected()) {
            XLog.e(TAG, "mqtt client has closed, check if sdk started or user did login ");
            XLinkCoreException cause = new XLinkCoreException("client has not connected to broker", XLinkErrorCodes.MQTT_FAIL_CLIENT_DISCONNECTED);
            reportError(cause);
            return;
        }

        // The payload is logged as hex only when the global config's auto-connect flag is set.
        if (XLinkCoreConfig.getInstance().isAutoConnect()) {
            XLog.d(TAG, config.host + " <- publish() called with: topic = [" + topic + "], eventPayload = [" + ByteUtil.bytesToHex(body)
                    + "], qos = [" + qoS + "], retain = [" + retained + "]");
        }

        mqttClient.publish(topic, body, qoS, retained, callback);
    }

    /**
     * Uses the same guard as publish; the request is forwarded before the optional log line.
     */
    public void subscribe(String[] topics, MQTTQoS qoS, MqttClientInterface.SubscribeCallback callback) {
        if (mqttClient == null || !isConnected()) {
            XLog.e(TAG, "mqtt client has closed, check if sdk started or user did login ");
            XLinkCoreException cause = new XLinkCoreException("client has not connected to broker", XLinkErrorCodes.MQTT_FAIL_CLIENT_DISCONNECTED);
            reportError(cause);
            return;
        }

        mqttClient.subscribeTopic(topics, qoS, callback);
        if (XLinkCoreConfig.getInstance().isAutoConnect()) {
            XLog.d(TAG, config.host + " -> subscribeTopic() called with: " +
                    "topics = [" + CommonUtil.dumpObjectArray(topics) + "], qoS = [" + qoS + "]");
        }

    }

    /**
     * Uses the same guard as publish; the callback is not invoked when it fails.
     */
    public void unsubscribe(String[] topics, MqttClientInterface.UnsubscribeCallback callback) {
        if (mqttClient == null || !isConnected()) {
            XLog.e(TAG, "mqtt client has closed, check if sdk started or user did login ");
            XLinkCoreException cause = new XLinkCoreException("client has not connected to broker", XLinkErrorCodes.MQTT_FAIL_CLIENT_DISCONNECTED);
            reportError(cause);
            return;
        }

        mqttClient.unsubscribeTopic(topics, callback);
        if (XLinkCoreConfig.getInstance().isAutoConnect()) {
            XLog.d(TAG, config.host + " -> unsubscribeTopic() called with: " +
                    "topics = [" + CommonUtil.dumpObjectArray(topics) + "]");
        }

    }

    /**
     * Each handler clears connecting before setConnected and before notifying, so a listener may
     * call connect() from inside onDisconnected to retry at once. The Throwable variant reports
     * cause 0.
     */
    private class ConnectCallbackImpl implements MqttClientInterface.ConnectCallback {

        @Override
        public void onFailure(int cause) {
            connecting = false;
            XLog.e(TAG, "connect " + config.host + " code:" + cause);
            setConnected(false);
            handleDisconnected(cause);
        }

        @Override
        public void onSuccess() {
            connecting = false;
            XLog.d(TAG, "connect " + config.host + " onSuccess");
            setConnected(true);
            handleConnectSuccess();
        }

        @Override
        public void onFailure(Throwable throwable) {
            connecting = false;
            XLog.e(TAG, "connect " + config.host + " onFailure:" + throwable.getMessage());
            setConnected(false);
            handleDisconnected(0);
        }
    }

    /**
     * A lost connection clears the connected flag and reports cause 0 but leaves connecting
     * untouched; incoming messages are logged as hex and passed to handlePublish.
     */
    private class ClientCallbackImpl implements MqttClientInterface.ClientCallback {

        @Override
        public void onConnectionLost(Throwable cause) {
            XLog.d(TAG, config.host + " -> connectionLost() called with: ");
            cause.printStackTrace();
            setConnected(false);
            handleDisconnected(0);
        }

        @Override
        public void onRecvPublish(int messageID, String topic, byte[] payload) {
            XLog.d(TAG, config.host + " -> messageArrived() called with: " +
                    "topic = [" + topic + "], body = [" + ByteUtil.bytesToHex(payload) + "]");
            handlePublish(messageID, topic, payload);
        }
    }

    /**
     * onDisconnected receives the failure code from the underlying client, or 0 for a thrown
     * connect failure or a lost connection.
     */
    public interface ClientListener {
        void onConnected();

        void onDisconnected(int cause);

        void onPublish(int msgId, String topic, byte[] payload);

        void onError(Throwable cause);
    }

    /**
     * The self-typed generic lets the setters return the subclass for chaining, and the outer
     * class reads the private fields directly. build() returns the same instance without
     * validation; the client keeps this reference, so a later setHost changes getHost but not the
     * client already initialized. keepAlive defaults to 0 and clearSession to false.
     */
    public static abstract class ClientConfig<C extends ClientConfig> {
        private String host;
        private String clientId;
        private String userName;
        private String password;
        private ClientListener clientListener;
        private boolean clearSession;
        private int keepAlive;
        private int rttId;

        public ClientConfig(@NotNull String host) {
            this.host = host;
            // A random default gives separate configs different RTT timer keys unless setRTTId
            // overrides it.
            this.rttId = new Random().nextInt();
        }

        public C setHost(@NotNull String host) {
            this.host = host;
            return (C) this;
        }

        public C setClientId(@Nullable String clientId) {
            this.clientId = clientId;
            return (C) this;
        }

        public C setClientListener(@Nullable ClientListener clientListener) {
            this.clientListener = clientListener;
            return (C) this;
        }

        public C setUserName(@Nullable String userName) {
            this.userName = userName;
            return (C) this;
        }

        public C setPassword(@Nullable String password) {
            this.password = password;
            return (C) this;
        }

        public C setRTTId(int rttId) {
            this.rttId = rttId;
            return (C) this;
        }

        public C setKeepAlive(int keepAlive) {
            this.keepAlive = keepAlive;
            return (C) this;
        }

        public C setClearSession(boolean clearSession) {
            this.clearSession = clearSession;
            return (C) this;
        }

        public C build() {
            return (C) this;
        }
    }
}
