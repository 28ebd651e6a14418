/*
 * Keeps one process-wide cloud MQTT connection and spreads its traffic to listeners. connectNow or
 * resetAndConnect runs startConnection, which builds the client from XLinkCoreConfig on first use
 * and connects. After that, MqttClientListenerImpl subscribes a fixed topic set, and
 * SubscribedCallbackImpl reports CONNECTED once that subscription succeeds. A disconnect, an error
 * or a failed subscription reports DISCONNECTED and posts one delayed daemon message; its runnable
 * calls connectNow again, and the delay grows with each attempt. Published messages go to
 * XLinkCoreDataDispatcher, while the interceptor Listener callbacks forward common packets, data
 * points and events to the push and data listener sets. The static nested classes reach the
 * manager only through getInstance, so the singleton holds all shared state.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.common.handler.XLinkHandlerHelper;
import cn.aldevia.sdk.common.handler.XMessageable;
import cn.aldevia.sdk.core.XLinkCoreConfig;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.java.XLinkCoreSDKInterfaceJavaImpl;
import cn.aldevia.sdk.core.java.cloud.XLinkCoreCloudDataInterceptor;
import cn.aldevia.sdk.core.model.XLinkCoreEventNotify;
import cn.aldevia.sdk.core.model.XLinkCoreSysEvent;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.v5.manager.CloudConnectionState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CloudMQTTClientManager implements XLinkCoreCloudDataInterceptor.Listener
{
    private static final String LOG_TAG = "XLinkCMCloudManager";
    private static final int RETRY_MSG_ID = 9078;
    /**
     * Retry delays are in milliseconds. calculateRetryInterval clamps every computed delay into
     * this 2000 to 16000 range.
     */
    private static final long MIN_RETRY_INTERVAL = 2000;
    private static final long MAX_RETRY_INTERVAL = 16000;

    /**
     * Null until initClient succeeds, and null again after stopConnection or reset. While it is
     * null, getState reports DISCONNECTED whatever the state field holds.
     */
    private CloudMQTTClient client;
    private CloudConnectionState state = CloudConnectionState.DISCONNECTED;
    private boolean connecting = false;
    private boolean autoReconnect = true;
    private boolean stopped = false;
    /**
     * retryCount rises on every startConnection and returns to zero only through resetAndConnect
     * and resetRetryCount. retryInterval remembers the last computed delay, so once it reaches the
     * maximum it stays there.
     */
    private long retryInterval = 0;
    private int retryCount = 0;

    /**
     * Posted inside the daemon retry message. It is created in initClient and dropped by reset.
     */
    private CloudRetryRunnable retryRunnable;
    /**
     * The data and state sets are copy-on-write, so listeners may be added or removed while a
     * notification loop runs. pushListeners is a plain HashSet; its add, remove and iteration
     * synchronize on the set itself.
     */
    private final Set<CloudEventListener> dataListeners = new CopyOnWriteArraySet<>();
    private final Set<CloudStateListener> stateListeners = new CopyOnWriteArraySet<>();
    private final Set<CloudPushListener> pushListeners = new HashSet<>();

    private final MqttClientListenerImpl clientListener = new MqttClientListenerImpl();
    private final SubscribedCallbackImpl subscribeCallback = new SubscribedCallbackImpl();

    /**
     * Lazy holder: the instance is created on the first getInstance call, and class initialization
     * guarantees that happens once.
     */
    private static final class Holder {
        private static final CloudMQTTClientManager INSTANCE = new CloudMQTTClientManager();
    }

    public static CloudMQTTClientManager getInstance() {
        return Holder.INSTANCE;
    }

    private CloudMQTTClientManager() {

    }

    private boolean hasClient() {
        return client != null;
    }

    /**
     * A connection needs a non-empty client id, a non-empty server address and a positive app
     * type. If any check fails, initClient builds nothing and startConnection logs an error
     * instead of connecting.
     */
    private boolean isConfigValid() {
        String clientId = XLinkCoreConfig.getInstance().getClientId();
        String serverUrl = XLinkCoreConfig.getInstance().getServerAddress();
        int appType = XLinkCoreConfig.getInstance().getAppType();

        return !StringUtil.isEmpty(clientId) &&
                !StringUtil.isEmpty(serverUrl) &&
                appType > 0;
    }

    /**
     * Builds the client at most once while client is set, so configuration changes take effect
     * only after stopConnection or reset clears the field. The host comes from getServerUrl, while
     * the password uses getServerAddress.
     */
    private synchronized void initClient() {
        if (client != null || !isConfigValid()) {
            return;
        }

        retryRunnable = new CloudRetryRunnable();

        String userName = XLinkCoreConfig.getInstance().getClientId();
        String address = XLinkCoreConfig.getInstance().getServerAddress();
        int userId = XLinkCoreConfig.getInstance().getAppType();
        // The password is the hex MD5 digest of the app type followed by the server address. For
        // example, app type 5 and address a.b hash the bytes of "5a.b".
        String password = ByteUtil.bytesToHex(ByteUtil.digestMD5((userId + address).getBytes()));

        XLog.d(LOG_TAG, "initMQTTClient for userName = " + userName + ",userId = " + userId);

        CloudMQTTClient.CloudClientConfig config = new CloudMQTTClient.CloudClientConfig("")
                .setUserName(XLinkCoreConfig.getInstance().getClientId())
                .setPassword(password)
                .setHost(XLinkCoreConfig.getInstance().getServerUrl())
                .setClientId(XLinkCoreConfig.getInstance().buildAppTag())
                .setSSLFactoryProvider(XLinkCoreConfig.getInstance().getSslFactoryProvider())
                .setEnableHTTPTunnel(XLinkCoreConfig.getInstance().isLogEnabled())
                .setKeepAlive(XLinkCoreConfig.getInstance().getCloudKeepAlive())
                .setClearSession(true)
                .setClientListener(clientListener)
                .build();

        client = new CloudMQTTClient(config);
    }

    /**
     * Clears the connecting flag and reports DISCONNECTED to the state listeners. It leaves the
     * client in place; only stopConnection discards it.
     */
    private void handleConnectFailure(@Nullable Throwable cause) {
        getInstance().connecting = false;
        notifyStateChanged(CloudConnectionState.DISCONNECTED, cause);
    }

    /**
     * Does nothing when autoReconnect is off. The containsDaemonMessage check means several
     * failure callbacks for one attempt, such as an error followed by a disconnect, don't post a
     * second retry while one is pending.
     */
    private void scheduleRetry() {
        if (!autoReconnect) {
            return;
        }

        if (!XLinkCoreSDK.getInstance().containsDaemonMessage(RETRY_MSG_ID)) {
            long retryInterval = calculateRetryInterval();
            XLog.d(LOG_TAG, "retry CMCloudClient connection with interval = " + retryInterval);

            XMessageable xMessageable = XLinkHandlerHelper.getInstance().getMessageable(RETRY_MSG_ID, null, retryRunnable, null);
            XLinkCoreSDK.getInstance().postDaemonMessage(xMessageable, retryInterval);
        }
        else {
            XLog.d(LOG_TAG, "retry CMCloudClient msg existed and wait for reconnection");
        }
    }

    /**
     * startConnection raises retryCount before connecting, so the first failure sees count 1:
     * 2^1*1000 = 2000 ms, then 4000, 8000 and 16000 for counts 2 to 4. A count of 0 gives 1000,
     * which is raised to the 2000 minimum. Counts above 4 give 16000. Once retryInterval holds
     * 16000, the first branch keeps returning it until a reset clears it.
     */
    private long calculateRetryInterval() {
        long interval = 0;
        if (retryInterval >= MAX_RETRY_INTERVAL) {
            interval = MAX_RETRY_INTERVAL;
        }
        else {
            // exponential backoff in seconds, clamped between the min and max interval
            if (retryCount <= 4) {
                interval = ((long) Math.pow(2, retryCount)) * 1000;
                if (interval <= MIN_RETRY_INTERVAL) {
                    interval = MIN_RETRY_INTERVAL;
                }
            }
            else {
                interval = MAX_RETRY_INTERVAL;
            }
            retryInterval = interval;
        }

        XLog.d(LOG_TAG, "MQTTClient retry interval " + interval + " milliseconds in retry count " + retryCount);
        return interval;
    }

    /**
     * Called from onConnected. It subscribes four topics built from the app type, plus $e, in one
     * request at QoS AT_LEAST_ONCE. The state becomes CONNECTED only when this subscription
     * succeeds.
     */
    private void subscribeTopics() {
        if (client != null) {
            int appType = XLinkCoreConfig.getInstance().getAppType();
            List<String> topics = new ArrayList<>();
            topics.add(ProtocolConstant.buildAppTopic("$d/{app_id}", appType));
            topics.add(ProtocolConstant.buildAppTopic("$a1/{app_id}", appType));
            topics.add(ProtocolConstant.buildAppTopic("$a2/{app_id}", appType));
            topics.add(ProtocolConstant.buildAppTopic("$a4/{app_id}", appType));
            topics.add("$e");

            String[] topicArray = topics.toArray(new String[topics.size()]);
            XLog.d(LOG_TAG, "try subscribed CMCloudClient topics:" + Arrays.toString(topicArray));
            client.subscribe(topicArray, MQTTQoS.AT_LEAST_ONCE, subscribeCallback);
        }
    }

    /**
     * Stores the new state before notifying, so a listener that calls getState sees it. Holding
     * the set's lock while looping serializes notifications coming from different threads.
     */
    private void notifyStateChanged(@NotNull CloudConnectionState state, @Nullable Throwable cause) {
        this.state = state;
        XLog.d(LOG_TAG, "CMCloudClient state changed," + state);
        synchronized (stateListeners) {
            for (CloudStateListener listener : stateListeners) {
                listener.onCMStateChanged(state, cause);
            }
        }
    }

    public synchronized void startIfIdle() {
    }

    /**
     * Clears every listener set, disconnects, closes and drops the client, and restores the flags
     * to their initial values. retryCount and retryInterval keep their current values.
     */
    public synchronized void reset() {
        pushListeners.clear();
        dataListeners.clear();
        stateListeners.clear();
        retryRunnable = null;

        if (client != null) {
            client.disconnect();
            client.close();
            client = null;
        }

        state = CloudConnectionState.DISCONNECTED;
        connecting = false;
        autoReconnect = true;
        stopped = false;
    }

    /**
     * Always cancels a pending retry. It reconnects at once only when enable is true.
     */
    public void restartIfRequested(boolean enable) {
        XLinkCoreSDK.getInstance().removeDaemonMessage(RETRY_MSG_ID);
        if (enable) {
            connectNow();
        }
    }

    public boolean isRetryScheduled() {
        return XLinkCoreSDK.getInstance().containsDaemonMessage(RETRY_MSG_ID);
    }

    /**
     * Cancels any pending retry so that it doesn't fire on top of this attempt, then starts a
     * connection. The result is always true; success or failure arrives later through the state
     * listeners.
     */
    public boolean connectNow() {
        XLinkCoreSDK.getInstance().removeDaemonMessage(RETRY_MSG_ID);
        startConnection();
        return true;
    }

    public boolean isConnected() {
        return getState() == CloudConnectionState.CONNECTED;
    }

    @Nullable
    public CloudMQTTClient getClient() {
        return client;
    }

    /**
     * Reports DISCONNECTED whenever there is no client. For example, after startConnection fails
     * on invalid config, this returns DISCONNECTED even though CONNECTING was the last state
     * notified.
     */
    @NotNull
    public CloudConnectionState getState() {
        if (hasClient()) {
            return state;
        }
        else {
            return CloudConnectionState.DISCONNECTED;
        }
    }

    /**
     * Without a client it returns Integer.MAX_VALUE, so a missing connection compares as the
     * slowest.
     */
    public int getRTT() {
        if (hasClient()) {
            return client.getRTT();
        }
        else {
            return Integer.MAX_VALUE;
        }
    }

    public void addDataListener(CloudEventListener listener) {
        if (listener != null && !dataListeners.contains(listener)) {
            dataListeners.add(listener);
        }
    }

    public void removeDataListener(CloudEventListener listener) {
        if (listener != null && dataListeners.contains(listener)) {
            dataListeners.remove(listener);
        }
    }

    public void addStateListener(CloudStateListener listener) {
        if (listener != null && !stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void removeStateListener(CloudStateListener listener) {
        if (listener != null && stateListeners.contains(listener)) {
            stateListeners.remove(listener);
        }
    }

    public void addPushListener(CloudPushListener listener) {
        if (listener != null) {
            synchronized (pushListeners) {
                pushListeners.add(listener);
            }
        }
    }

    public void removePushListener(CloudPushListener listener) {
        if (listener != null) {
            synchronized (pushListeners) {
                pushListeners.remove(listener);
            }
        }
    }

    /**
     * Restarts the backoff: with both counters at zero, the next failure waits 2000 ms again. The
     * old client is closed and dropped, so startConnection rebuilds it from the current
     * configuration.
     */
    public synchronized void resetAndConnect() {
        retryCount = 0;
        retryInterval = 0;
        stopConnection();
        startConnection();
    }

    /**
     * Resets the backoff the same way as resetAndConnect, but leaves the connection stopped.
     */
    public synchronized void resetRetryCount() {
        retryCount = 0;
        retryInterval = 0;
        stopConnection();
    }

    /**
     * Returns false without touching the client in three cases: StringUtil.isAllNotEmpty rejects
     * the filters, qos is null, or the state is not CONNECTED. A true result only means the
     * request was handed to the client; the outcome goes to cb.
     */
    public boolean subscribe(String topicFilters[], MQTTQoS qos, MqttClientInterface.SubscribeCallback cb) {
        if (StringUtil.isAllNotEmpty(topicFilters) && qos != null && isConnected()) {
            client.subscribe(topicFilters, qos, cb);
            return true;
        }
        return false;
    }

    public boolean unsubscribe(String topicFilters[], MqttClientInterface.UnsubscribeCallback cb) {
        if (StringUtil.isAllNotEmpty(topicFilters) && isConnected()) {
            client.unsubscribe(topicFilters, cb);
            return true;
        }
        return false;
    }

    /**
     * Uses the same gate as subscribe and also requires a non-null payload and a non-empty topic
     * name.
     */
    public boolean publish(String topicName, byte[] payload, MQTTQoS qos, boolean retained, MqttClientInterface.PublishCallback cb) {
        if (!StringUtil.isEmpty(topicName) && payload != null && qos != null && isConnected()) {
            client.publish(topicName, payload, qos, retained, cb);
            return true;
        }
        return false;
    }

    /**
     * The size check runs outside the lock so that nothing is locked when no listener is
     * registered. Delivery then runs under the set's lock, so concurrent adds and removals wait
     * until it finishes.
     */
    @Override
    public void onHandleCommonPacket(@NotNull String topic, int deviceId, short commandId, @NotNull Object packet) {
        if (pushListeners.size() > 0) {
            synchronized (pushListeners) {
                for (CloudPushListener listener : pushListeners) {
                    listener.onCloudPushed(topic, deviceId, commandId, packet);
                }
            }
        }
    }

    /**
     * The session tag is looked up once per update and passed, together with the data points, to
     * every data listener.
     */
    @Override
    public void onHandleDataPointUpdate(int deviceId, List<XLinkDataPoint> dataPoints) {
        String tag = XLinkCoreSDKInterfaceJavaImpl.getInstance().getCloudOpenSessionDeviceTag(deviceId);
        for (CloudEventListener listener : dataListeners) {
            listener.onDataPointUpdateCloud(deviceId, tag, dataPoints);
        }
    }

    @Override
    public void onHandleEventNotify(XLinkCoreEventNotify eventNotify) {
        for (CloudEventListener listener : dataListeners) {
            listener.onEventNotify(eventNotify);
        }
    }

    @Override
    public void onHandleSysEvent(XLinkCoreSysEvent sysEvent) {
        for (CloudEventListener listener : dataListeners) {
            listener.onSysEvent(sysEvent);
        }
    }

    /**
     * Counts the attempt first, so even an attempt that fails on invalid config lengthens the next
     * backoff delay. CONNECTING is reported before the client exists. The state becomes CONNECTED
     * only after onConnected and a successful topic subscription.
     */
    private synchronized void startConnection() {
        retryCount++;
        notifyStateChanged(CloudConnectionState.CONNECTING, null);

        initClient();
        if (hasClient()) {
            XLog.d(LOG_TAG, "CMCloudClient start connection after 200 ms");
            client.connect();
        }
        else {
            XLog.e(LOG_TAG, "CMCloudClient start fail with error params");
        }
    }

    /**
     * Reports DISCONNECTED first, then disconnects, closes and drops the client, so the next
     * startConnection builds a new one. Without a client it does nothing and reports no state
     * change.
     */
    private synchronized void stopConnection() {
        if (hasClient()) {
            XLog.d(LOG_TAG, "CMCloudClient stop connection");
            handleConnectFailure(null);
            client.disconnect();
            client.close();
            client = null;
        }
    }

    /**
     * Runs when the delayed daemon message fires and reconnects through connectNow.
     */
    private static class CloudRetryRunnable implements Runnable {

        @Override
        public void run() {
            CloudMQTTClientManager.getInstance().connectNow();
        }
    }

    /**
     * Registered with the client in initClient. This class is static and holds no manager
     * reference, so every callback goes through getInstance.
     */
    private static class MqttClientListenerImpl implements BaseMQTTClient.ClientListener {

        @Override
        public void onConnected() {
            XLog.d(LOG_TAG, "CMCloudClient connected");
            CloudMQTTClientManager.getInstance().subscribeTopics();
        }

        /**
         * A drop discards the client entirely before scheduling a retry, so the retry connects
         * with a freshly built client.
         */
        @Override
        public void onDisconnected(int retry) {
            XLog.d(LOG_TAG, "CMCloudClient disconnected with code=" + retry);
            CloudMQTTClientManager.getInstance().stopConnection();
            CloudMQTTClientManager.getInstance().scheduleRetry();
        }

        @Override
        public void onPublish(int msgId, String topic, byte[] payload) {
            // Published messages go straight to XLinkCoreDataDispatcher rather than through the
            // manager's listener sets.
            XLinkCoreDataDispatcher.getInstance().dispatchMessage(msgId, topic, payload);
        }

        /**
         * Reports DISCONNECTED and schedules a retry but keeps the client. If a disconnect
         * callback follows, the pending-message check in scheduleRetry stops a second retry from
         * being posted.
         */
        @Override
        public void onError(Throwable throwable) {
            XLog.d(LOG_TAG, "CMCloudClient error occur:" + throwable.getMessage());
            CloudMQTTClientManager.getInstance().handleConnectFailure(throwable);
            CloudMQTTClientManager.getInstance().scheduleRetry();
        }
    }

    private static class SubscribedCallbackImpl implements MqttClientInterface.SubscribeCallback {

        /**
         * Subscription success is the only place the state moves to CONNECTED.
         */
        @Override
        public void onSuccess() {
            XLog.d(LOG_TAG, " CMCloudClient subscribed success and changed to CONNECTED");
            CloudMQTTClientManager.getInstance().connecting = false;
            CloudMQTTClientManager.getInstance().notifyStateChanged(CloudConnectionState.CONNECTED, null);
        }

        /**
         * A failed subscription is treated like a connection error: DISCONNECTED is reported and a
         * retry is scheduled, while the client is kept.
         */
        @Override
        public void onFailure(Throwable cause) {
            XLog.d(LOG_TAG, " CMCloudClient subscribed fail:" + cause.getMessage());
            CloudMQTTClientManager.getInstance().handleConnectFailure(cause);
            CloudMQTTClientManager.getInstance().scheduleRetry();
        }
    }
}
