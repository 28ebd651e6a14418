/*
 * Implements the core SDK API as one process-wide instance that starts and stops the local and
 * cloud networking pieces and turns each request into a queued task or an MQTT call. init stores
 * the XLinkCoreCallback, creates the two task queues and the scheduler, and starts the local
 * broker, local MQTT client, device manager, UDP server and advertiser; deinit stops them again.
 * Local and cloud device operations build Task objects whose TaskListeners report completion or
 * error to the stored callback, using the stored client's instance id and the caller's msgId.
 * Cloud session and raw topic operations call CloudMQTTClientManager directly, with small callback
 * objects. Every report is dropped when callback or mqttClient is null, so init and
 * createXlinkMQTTClient must both run before any result reaches the caller.
 */
package cn.aldevia.sdk.core.java;

import cn.aldevia.sdk.common.SimpleEventBus;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreApi;
import cn.aldevia.sdk.core.XLinkCoreCallback;
import cn.aldevia.sdk.core.advertiser.XLinkAdvertiser;
import cn.aldevia.sdk.core.constant.CoreConstant;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.cloud.XLinkCloudGetTask;
import cn.aldevia.sdk.core.java.cloud.XLinkCloudGetTicketTask;
import cn.aldevia.sdk.core.java.cloud.XLinkCloudSetTask;
import cn.aldevia.sdk.core.java.cloud.XLinkCoreSubscribeCombineTask;
import cn.aldevia.sdk.core.java.inner.CoreDeviceHelper;
import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceManager;
import cn.aldevia.sdk.core.java.inner.ClientNotifyListener;
import cn.aldevia.sdk.core.java.inner.PermissionChecker;
import cn.aldevia.sdk.core.java.local.XLinkLocalGetTask;
import cn.aldevia.sdk.core.java.local.XLinkLocalGetTicketTask;
import cn.aldevia.sdk.core.java.local.XLinkLocalOpenSessionTask;
import cn.aldevia.sdk.core.java.local.XLinkLocalPairingCombineTask;
import cn.aldevia.sdk.core.java.local.XLinkLocalSetTask;
import cn.aldevia.sdk.core.java.mqtt.CloudMQTTClientManager;
import cn.aldevia.sdk.core.java.mqtt.LocalMQTTClientManager;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.mqtt.MqttClientInterface;
import cn.aldevia.sdk.core.java.mqtt.XLinkCoreDataDispatcher;
import cn.aldevia.sdk.core.java.mqtt.XLinkLocalMqttBroker;
import cn.aldevia.sdk.core.java.mqtt.XLinkMqttManager;
import cn.aldevia.sdk.core.java.mqtt.PublishListener;
import cn.aldevia.sdk.core.java.mqtt.BrokerMessageListener;
import cn.aldevia.sdk.core.java.mqtt.CloudDataInterceptor;
import cn.aldevia.sdk.core.java.inner.SessionManager;
import cn.aldevia.sdk.core.java.xlinkpro.XLinkUdpServerManager;
import cn.aldevia.sdk.core.model.XLinkCoreApp;
import cn.aldevia.sdk.core.model.XLinkCoreCloudSessionState;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCoreLocalSessionState;
import cn.aldevia.sdk.core.model.XLinkCoreMQTTMessage;
import cn.aldevia.sdk.core.model.XLinkCoreOpenLocalSessionResult;
import cn.aldevia.sdk.core.model.XLinkCoreOption;
import cn.aldevia.sdk.core.model.XLinkCorePairingEvent;
import cn.aldevia.sdk.core.model.XLinkCorePairingOpt;
import cn.aldevia.sdk.core.model.XLinkCorePairingResult;
import cn.aldevia.sdk.core.model.XLinkCoreStartOpt;
import cn.aldevia.sdk.core.model.XLinkCoreSubscribeResult;
import cn.aldevia.sdk.core.model.XLinkCoreXLinkMQTTClient;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListener;
import cn.aldevia.sdk.task.TaskQueue;
import cn.aldevia.sdk.task.TaskQueueManager;
import cn.aldevia.sdk.task.exector.SerialTaskExecutor;
import cn.aldevia.sdk.v5.module.main.XLinkConfig;
import cn.aldevia.sdk.v5.module.main.XLinkSDK;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * 实现逻辑处理，结果通过回调通知。
 * <p>
 */
public class XLinkCoreSDKInterfaceJavaImpl implements XLinkCoreApi {

    /**
     * Shared tag for every log line written by this class and its nested callback classes.
     */
    private static final String LOG_TAG = "CoreSDKInterfaceJava";

    /**
     * Initialization-on-demand holder: the JVM creates the instance only when getInstance first
     * touches LazyHolder, and class initialization guarantees that happens once even if several
     * threads call getInstance together.
     */
    private static class LazyHolder {
        private static final XLinkCoreSDKInterfaceJavaImpl instance = new XLinkCoreSDKInterfaceJavaImpl();
    }

    /**
     * The nested static callback classes also go through this accessor, so they read callback and
     * mqttClient as they are when an MQTT reply arrives, not as they were when the request was
     * made.
     */
    public static XLinkCoreSDKInterfaceJavaImpl getInstance() {
        return LazyHolder.instance;
    }

    /**
     * Names under which initTaskQueues registers the two queues with TaskQueueManager; deinit
     * stops the queues by these same names, so the constants and both call sites must stay in
     * step.
     */
    public static final String QUEUE_CONCURRENT = "QUEUE_INNER_TASK_QUEUE";
    public static final String QUEUE_SERIAL = "QUEUE_INNER_SERIAL_TASK_QUEUE";

    private static final int DEFAULT_TIMEOUT = 30000;

    /**
     * 初始化回调。
     */
    protected XLinkCoreCallback callback;

    /**
     * 创建连接时的实例对象。
     */
    protected XLinkCoreXLinkMQTTClient mqttClient;

    /**
     * 私有构造方法。
     */
    private XLinkCoreSDKInterfaceJavaImpl() {
        // The constructor only prepares MQTT logging; no service starts until init, so getInstance
        // can be called freely before the SDK is initialized.
        XLinkMqttManager.getInstance().initLogging();
    }

    /**
     * 处理（初始化）过程中，需要使用到延时处理的逻辑。
     * 这里段使用 ScheduledExecutorService 做到延迟处理。
     */
    private ScheduledExecutorService scheduler;

    /**
     * 并发task的queue。
     */
    private TaskQueue concurrentQueue;

    /**
     * 串行task的queue。
     */
    private TaskQueue serialQueue;

    /**
     * 本地client消息回调监听器。
     */
    private final BrokerMessageListener localMsgListener = new LocalMsgListenerImpl();

    /**
     * 消息回调处理类。
     */
    private static class LocalMsgListenerImpl implements BrokerMessageListener {

        /**
         * Hands every message received by the local MQTT client to XLinkCoreDataDispatcher keyed
         * by its topic; the message id is not used.
         */
        @Override
        public void onRecvPublishMsg(int msgId, final String topic, final byte[] data) {
            // dispatch message
            XLinkCoreDataDispatcher.getInstance().dispatchTopicData(topic, data);
        }
    }

    /**
     * client 通知回调监听器。
     */
    private final ClientNotifyListener clientDeviceHandler = new ClientDeviceHandler();

    /**
     * client 通知具体的回调处理类。
     */
    private class ClientDeviceHandler implements ClientNotifyListener {

        /**
         * Reports a device as present (flag true) to the callback, tagged with the current
         * client's instance id; before init or before a client is created the notice is discarded.
         */
        @Override
        public void onClientNotifyObtained(@NotNull String addrInfo, @NotNull XLinkCoreDevice coreDevice) {
            if (callback != null && mqttClient != null) {
                callback.onDeviceInfoChanged(mqttClient.getInstanceId(), addrInfo, coreDevice, true);
            }
        }

        /**
         * Same as the obtained case but with flag false; the device argument carries no NotNull
         * annotation here, so it is passed through as received.
         */
        @Override
        public void onClientNotifyLost(@NotNull String addrInfo, XLinkCoreDevice coreDevice) {
            if (callback != null && mqttClient != null) {
                callback.onDeviceInfoChanged(mqttClient.getInstanceId(), addrInfo, coreDevice, false);
            }
        }
    }

    /**
     * Startup runs in a fixed order: the callback is stored first, the queues exist before any
     * service is started, the broker starts on the local gateway before the local client connects,
     * and the scheduler is created last. Because the scheduler comes last, a localCloseSession
     * issued before init finishes skips its delayed notification. The msgId is returned unchanged.
     */
    @Override
    public int init(XLinkCoreOption option, int msgId) {
        XLog.d(LOG_TAG, "init");
        // init
        callback = option.getCallback();
        // init task queue
        initTaskQueues();
        // add our client devices handler
        XLinkCoreDeviceManager.getInstance().addListener(clientDeviceHandler);
        // start mqtt manager service
        XLinkMqttManager.getInstance().startService();
        // start local xlink mqtt broker service
        XLinkLocalMqttBroker.getInstance().start(XLinkMqttManager.getInstance().getLocalGateway());
        // start device manager
        XLinkConfig xLinkConfig = XLinkSDK.getConfig();
        // The permission checker is taken from getMessageCodec on the interceptor provider, and
        // together with the session handler it is handed to the device manager at start.
        PermissionChecker checker = xLinkConfig.getInterpcetorProvider().getMessageCodec();
        SessionManager sessionManager = xLinkConfig.getInterpcetorProvider().getSessionHandler();
        XLinkCoreDeviceManager.getInstance().start(checker, sessionManager);

        // init and start local client
        LocalMQTTClientManager.getInstance().initClient();
        // The client is initialized before connect, and the publish listener is attached only
        // after connect is called.
        LocalMQTTClientManager.getInstance().connect();
        // add listener for local client
        LocalMQTTClientManager.getInstance().addPublishListener(localMsgListener);
        // start udp server
        XLinkUdpServerManager.getInstance().start();
        // start udp advertiser service
        XLinkAdvertiser.getInstance().startBroadcast();

        // Interceptors supplied through the SDK config are added to the dispatcher: local ones as
        // topic listeners, cloud ones as message listeners. deinit removes all of them with a
        // single clearListeners call.
        Collection<PublishListener> listeners = xLinkConfig.getInterpcetorProvider().getLocalDataInterceptors();
        Collection<CloudDataInterceptor> cloudListeners = xLinkConfig.getInterpcetorProvider().getCloudDataInterceptors();
        for (PublishListener listener : listeners) {
            XLinkCoreDataDispatcher.getInstance().addTopicListener(listener);
        }
        for (CloudDataInterceptor listener : cloudListeners) {
            XLinkCoreDataDispatcher.getInstance().addMessageListener(listener);
        }
        // This scheduler is used only by localCloseSession, for its 100 ms delayed close
        // notification.
        scheduler = Executors.newScheduledThreadPool(0);
        return msgId;
    }

    /**
     * Shutdown mirrors init: queues are stopped by name, listeners are detached, services are
     * stopped and the dispatcher's listeners are cleared. callback is set to null, so any task or
     * scheduled notification that finishes afterwards hits the null checks and reports nothing.
     * mqttClient is left as it is.
     */
    @Override
    public int deinit(int msgId) {
        XLog.d(LOG_TAG, "deinit");
        // clear task queue
        TaskQueueManager.getInstance().stop(QUEUE_CONCURRENT);
        TaskQueueManager.getInstance().stop(QUEUE_SERIAL);
        // remove our client devices handler
        XLinkCoreDeviceManager.getInstance().removeListener(clientDeviceHandler);
        // stop mqtt manager service
        XLinkMqttManager.getInstance().stopService();
        // stop local mqtt server
        XLinkLocalMqttBroker.getInstance().stop();
        // stop device manager
        XLinkCoreDeviceManager.getInstance().stop();

        // remove listener for local client
        LocalMQTTClientManager.getInstance().removePublishListener(localMsgListener);
        // deinit local mqtt client
        LocalMQTTClientManager.getInstance().release();

        // stop udp server
        XLinkUdpServerManager.getInstance().stop();
        // stop udp advertiser services
        XLinkAdvertiser.getInstance().stopBroadcast();
        // clear listeners
        XLinkCoreDataDispatcher.getInstance().clearListeners();
        callback = null;
        // Null before init. After shutdown, a close notification that is already scheduled may
        // still run under the default ScheduledThreadPoolExecutor policy, but by then callback is
        // null and it reports nothing.
        if (scheduler != null) {
            scheduler.shutdown();
        }
        return msgId;
    }

    /**
     * 初始化queue，并开始运行等待提交任务。
     */
    private void initTaskQueues() {
        // The concurrent queue uses TaskQueueManager's default configuration, while the serial
        // queue is built explicitly on a SerialTaskExecutor. Local and cloud data-point get and
        // set go to the serial queue; pairing, session opening, subscription and ticket fetches go
        // to the concurrent one.
        concurrentQueue = TaskQueueManager.getInstance().createTaskQueueWithDefaultConfig();
        TaskQueueManager.getInstance().start(QUEUE_CONCURRENT, concurrentQueue);

        serialQueue = new TaskQueue(new SerialTaskExecutor(), false);
        TaskQueueManager.getInstance().start(QUEUE_SERIAL, serialQueue);
    }

    /**
     * Only builds a client description and stores it; no connection is made here. The client's
     * instance id is the msgId, and every later callback reports mqttClient.getInstanceId(), so
     * results carry this msgId. Calling this again replaces the stored client.
     */
    @Override
    public XLinkCoreXLinkMQTTClient createXlinkMQTTClient(XLinkCoreStartOpt opt, int msgId) {
        XLog.d(LOG_TAG, "create MQTTClient Instance:X:APP;A:4;V:3;");

        XLinkCoreApp app = new XLinkCoreApp();
        // The username doubles as the numeric app id: "1234" gives appId 1234 and an empty
        // username gives 0. A non-numeric username makes Integer.parseInt throw
        // NumberFormatException before any client is built.
        app.setAppId(StringUtil.isEmpty(opt.getUsername()) ? 0 : Integer.parseInt(opt.getUsername()));

        XLinkCoreXLinkMQTTClient cloudClient = new XLinkCoreXLinkMQTTClient();
        cloudClient.setHostUrl(buildHostUrl(opt.isEnableSSL(), opt.getHost(), opt.getPort()));
        cloudClient.setUsername(opt.getUsername());
        cloudClient.setPassword(opt.getPassword());
        cloudClient.setClientId("X:APP;A:4;V:3;");
        cloudClient.setInstanceId(msgId);
        cloudClient.setType(XLinkCoreXLinkMQTTClient.CLIENT_TYPE_APP);
        cloudClient.setKeepAlive(CoreConstant.DEFAULT_CLOUD_KEEP_ALIVE);
        cloudClient.setApp(app);

        // The stored reference is the one read by every listener and nested callback in this
        // class.
        mqttClient = cloudClient;
        return cloudClient;
    }

    private String buildHostUrl(boolean sslEnable, String host, int port) {
        if (sslEnable) {
            return "ssl://" + host + ":" + port;
        }
        return "tcp://" + host + ":" + port;
    }

    /**
     * Only flags the stored client as deallocated and keeps the reference, so later callbacks
     * still report its instance id. clientInstanceId is used only in the log. mqttClient is
     * dereferenced directly, so createXlinkMQTTClient must have run first.
     */
    @Override
    public int destoryXlinkMQTTClient(int clientInstanceId, int msgId) {
        XLog.d(LOG_TAG, "destory MQTTClient Instance:" + clientInstanceId);
        mqttClient.setDealloced(true);
        return msgId;
    }

    /**
     * Builds a pairing task from the device, ticket and pin code, submits it to the concurrent
     * queue and returns it to the caller. Success reports PAIRING_EVENT_BOUND with the task
     * result. Failure reports PAIRING_EVENT_PAIRING_FAIL with a new result holding the error code
     * mapped from the exception. In both cases the device reported is the task's own device.
     */
    @Override
    public Task localPair(final int clientInstanceId, final int msgId, XLinkCoreDevice device, XLinkCorePairingOpt opt) {
        XLinkLocalPairingCombineTask task = XLinkLocalPairingCombineTask.newBuilder()
                .setCoreDevice(device)
                .setTicket(opt.getTicket())
                .setPinCode(opt.getPinCode())
                .setListener(new TaskListener<XLinkCorePairingResult>() {
                    // Start and retry produce no notification to the caller; only completion and
                    // error do.
                    @Override
                    public void onStart(Task<XLinkCorePairingResult> task) {

                    }

                    @Override
                    public void onComplete(Task<XLinkCorePairingResult> task, XLinkCorePairingResult result) {
                        // The cast holds because this listener is attached only to the
                        // XLinkLocalPairingCombineTask built just above.
                        XLog.d(LOG_TAG, "pair device success:" + ((XLinkLocalPairingCombineTask) task).getCoreDevice().getDeviceTag());
                        if (callback != null && mqttClient != null) {
                            callback.onPairing(mqttClient.getInstanceId(),
                                    msgId, XLinkCorePairingEvent.PAIRING_EVENT_BOUND,
                                    ((XLinkLocalPairingCombineTask) task).getCoreDevice(), result);
                        }
                    }

                    @Override
                    public void onError(Task<XLinkCorePairingResult> task, Throwable error) {
                        XLog.d(LOG_TAG, "pair device fail:" + ((XLinkLocalPairingCombineTask) task).getCoreDevice().getDeviceTag() + " -> " + error);
                        if (callback != null && mqttClient != null) {
                            callback.onPairing(mqttClient.getInstanceId(),
                                    msgId, XLinkCorePairingEvent.PAIRING_EVENT_PAIRING_FAIL,
                                    ((XLinkLocalPairingCombineTask) task).getCoreDevice(),
                                    new XLinkCorePairingResult(XLinkErrorCodeHelper.getErrorCodeFromException(error)));
                        }
                    }

                    @Override
                    public void onRetry(Task<XLinkCorePairingResult> task, XLinkCorePairingResult result) {

                    }
                })
                .build();
        // submit task
        concurrentQueue.submit(task);
        return task;
    }

    /**
     * Unpairing here is just closing the local session for the device; it always returns 0, and
     * the close result reaches the caller through localCloseSession's delayed notification.
     */
    @Override
    public int localUnpair(int clientInstanceId, int msgId, XLinkCoreDevice device) {
        localCloseSession(clientInstanceId, msgId, device);
        return 0;
    }

    /**
     * Returns null, with no task and no callback at all, when the device manager reports the
     * device tag as not connected. Otherwise the open-session task goes to the concurrent queue.
     * Success reports SESSION_STATE_OPEN with the result. Failure reports SESSION_STATE_CLOSED
     * with a null result and the error.
     */
    @Override
    public Task localOpenSession(final int clientInstanceId, final int msgId, final XLinkCoreDevice device) {
        // check if client is still connected
        if (!XLinkCoreDeviceManager.getInstance().isDeviceConnected(device.getDeviceTag())) {
            // The connection check uses the device tag, while this message logs the MAC address.
            XLog.d(LOG_TAG, "start local open session but client is not connected :" + device.getMacAddress());
            return null;
        }
        XLog.d(LOG_TAG, "start local open session:" + device.getDeviceTag());

        XLinkLocalOpenSessionTask task = XLinkLocalOpenSessionTask.newBuilder()
                .setCoreDevice(device)
                .setListener(new TaskListener<XLinkCoreOpenLocalSessionResult>() {
                    @Override
                    public void onStart(Task<XLinkCoreOpenLocalSessionResult> task) {

                    }

                    @Override
                    public void onComplete(Task<XLinkCoreOpenLocalSessionResult> task, XLinkCoreOpenLocalSessionResult result) {
                        XLog.d(LOG_TAG, "local open session success:" + device.getDeviceTag());
                        if (callback != null && mqttClient != null) {
                            callback.onLocalSessionStateChanged(mqttClient.getInstanceId(), msgId, XLinkCoreLocalSessionState.SESSION_STATE_OPEN, result, null);
                        }
                    }

                    @Override
                    public void onError(Task<XLinkCoreOpenLocalSessionResult> task, Throwable error) {
                        XLog.d(LOG_TAG, "local open session fail:" + device.getDeviceTag() + " -> " + error);
                        if (callback != null && mqttClient != null) {
                            callback.onLocalSessionStateChanged(mqttClient.getInstanceId(), msgId, XLinkCoreLocalSessionState.SESSION_STATE_CLOSED, null, error);
                        }
                    }

                    @Override
                    public void onRetry(Task<XLinkCoreOpenLocalSessionResult> task, XLinkCoreOpenLocalSessionResult retryResult) {

                    }
                }).build();
        // submit task
        concurrentQueue.submit(task);
        return task;
    }

    /**
     * Returns 0 at once while the caller's notification follows later. The session event is posted
     * first, then any stored session is removed, the device is disconnected with the normal
     * reason, and SESSION_STATE_CLOSED is reported 100 ms later. The disconnect is attempted even
     * when no session id exists.
     */
    @Override
    public int localCloseSession(final int clientInstanceId, final int msgId, final XLinkCoreDevice device) {
        postSessionEvent("local_session_closed", device);

        // Created before the Runnable so the scheduled task captures it; it is never reassigned,
        // which lets the anonymous class use it.
        XLinkCoreOpenLocalSessionResult result = new XLinkCoreOpenLocalSessionResult();
        // remove session if exist
        String sessionId = CoreDeviceHelper.getSessionId(device.getDeviceTag());
        // The session id is copied into the result and the session removed only when one is
        // stored; otherwise the reported result carries no session id.
        if (!StringUtil.isEmpty(sessionId)) {
            result.setSessionId(sessionId);
            XLinkCoreDeviceManager.getInstance().removeSession(device.getDeviceTag());
        }

        // disconnect device
        XLinkCoreDeviceManager.getInstance().disconnectDeviceByTag(CoreConstant.DISCONNECT_REASON_NORMAL, device.getDeviceTag());

        // With no scheduler (before init) or a shut-down one (after deinit), the session is still
        // torn down but the caller never receives the closed notification.
        if (scheduler != null && !scheduler.isShutdown()) {
            // notify after 100 ms
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    if (callback != null && mqttClient != null) {
                        callback.onLocalSessionStateChanged(mqttClient.getInstanceId(), msgId, XLinkCoreLocalSessionState.SESSION_STATE_CLOSED, result, null);
                    }
                }
            }, 100, TimeUnit.MILLISECONDS);
        }

        XLog.d(LOG_TAG, "local close session success:" + device.getDeviceTag());
        return 0;
    }

    /**
     * Local data-point writes go to the serial queue. Success reports code 0 and failure reports
     * the code mapped from the exception; both report the task's own device.
     */
    @Override
    public int localSetDataPoint(int clientInstanceId, final int msgId, final XLinkCoreDevice device, List<XLinkDataPoint> dataPointList) {
        XLinkLocalSetTask task = XLinkLocalSetTask.newBuilder()
                .setDataPoints(dataPointList)
                .setCoreDevice(device)
                .setListener(new TaskListener<XLinkCoreDevice>() {
                    @Override
                    public void onStart(Task<XLinkCoreDevice> task) {
                    }

                    @Override
                    public void onComplete(Task<XLinkCoreDevice> task, XLinkCoreDevice result) {
                        XLog.d(LOG_TAG, "local set datapoint success:" + device.getDeviceTag());
                        if (callback != null && mqttClient != null) {
                            callback.onSetDataPointLocal(mqttClient.getInstanceId(), msgId, 0, ((XLinkLocalSetTask) task).getCoreDevice());
                        }
                    }

                    @Override
                    public void onError(Task<XLinkCoreDevice> task, Throwable error) {
                        XLog.d(LOG_TAG, "local set datapoint fail:" + device.getDeviceTag() + " -> " + error);
                        if (callback != null && mqttClient != null) {
                            callback.onSetDataPointLocal(mqttClient.getInstanceId(), msgId, XLinkErrorCodeHelper.getErrorCodeFromException(error),
                                    ((XLinkLocalSetTask) task).getCoreDevice());
                        }
                    }

                    @Override
                    public void onRetry(Task<XLinkCoreDevice> task, XLinkCoreDevice result) {

                    }
                }).build();
        // submit task
        serialQueue.submit(task);
        return 0;
    }

    /**
     * Local reads also go to the serial queue. A success passes the data-point list; a failure
     * passes the mapped error code and a null list.
     */
    @Override
    public int localGetDataPoint(int clientInstanceId, final int msgId, final XLinkCoreDevice device) {
        XLinkLocalGetTask task = XLinkLocalGetTask.newBuilder()
                .setCoreDevice(device)
                .setListener(new TaskListener<List<XLinkDataPoint>>() {
                    @Override
                    public void onStart(Task<List<XLinkDataPoint>> task) {
                    }

                    @Override
                    public void onComplete(Task<List<XLinkDataPoint>> task, List<XLinkDataPoint> result) {
                        XLog.d(LOG_TAG, "local get datapoint success:" + device.getDeviceTag());
                        if (callback != null && mqttClient != null) {
                            callback.onGetDataPointLocal(mqttClient.getInstanceId(), msgId, 0, ((XLinkLocalGetTask) task).getCoreDevice(), result);
                        }
                    }

                    @Override
                    public void onError(Task<List<XLinkDataPoint>> task, Throwable error) {
                        XLog.d(LOG_TAG, "local get datapoint fail:" + device.getDeviceTag() + " -> " + error);
                        if (callback != null && mqttClient != null) {
                            callback.onGetDataPointLocal(mqttClient.getInstanceId(), msgId, XLinkErrorCodeHelper.getErrorCodeFromException(error),
                                    ((XLinkLocalGetTask) task).getCoreDevice(), null);
                        }
                    }

                    @Override
                    public void onRetry(Task<List<XLinkDataPoint>> task, List<XLinkDataPoint> result) {

                    }
                }).build();
        // submit task
        serialQueue.submit(task);
        return 0;
    }

    /**
     * Runs on the concurrent queue. Unlike the cloud variant there is no numeric code: success
     * passes the ticket bytes with a null error, and failure passes null bytes with the error.
     */
    @Override
    public int localGetTicket(int clientInstanceId, final int msgId, final XLinkCoreDevice device) {
        XLog.d(LOG_TAG, "start local get ticket :" + device.getDeviceId());
        XLinkLocalGetTicketTask task = XLinkLocalGetTicketTask.newBuilder()
                .setCoreDevice(device)
                .setListener(new TaskListener<byte[]>() {
                    @Override
                    public void onStart(Task<byte[]> task) {
                    }

                    @Override
                    public void onComplete(Task<byte[]> task, byte[] result) {
                        XLog.d(LOG_TAG, "local get ticket success:" + device.getDeviceTag());
                        if (callback != null && mqttClient != null) {
                            callback.onLocalGetTicket(mqttClient.getInstanceId(), device, msgId, result, null);
                        }
                    }

                    @Override
                    public void onError(Task<byte[]> task, Throwable error) {
                        XLog.d(LOG_TAG, "local get ticket fail:" + device.getDeviceTag() + " -> " + error);
                        if (callback != null && mqttClient != null) {
                            callback.onLocalGetTicket(mqttClient.getInstanceId(), device, msgId, null, error);
                        }
                    }

                    @Override
                    public void onRetry(Task<byte[]> task, byte[] result) {

                    }
                }).build();
        // submit task
        concurrentQueue.submit(task);
        return 0;
    }

    /**
     * Synchronous return codes come first. A device id of 0 gives DEVICE_FAIL_DEVICE_ID_IS_ZERO
     * even when the cloud is offline, because that check runs before the connection check. A
     * disconnected cloud client gives PROTOCOL_FAIL_CLOUD_CM_DISCONNECTED. A return of 0 only
     * means the subscription was requested; the outcome arrives through SubscribedCallbackImpl.
     */
    @Override
    public int cloudOpenSession(final int clientInstanceId, final int msgId, final XLinkCoreDevice device) {
        if (device.getDeviceId() == 0) {
            return XLinkErrorCodes.DEVICE_FAIL_DEVICE_ID_IS_ZERO;
        }
        // check if cloud client is connected
        if (!CloudMQTTClientManager.getInstance().isConnected()) {
            return XLinkErrorCodes.PROTOCOL_FAIL_CLOUD_CM_DISCONNECTED;
        }
        XLog.d(LOG_TAG, "start cloud open session: " + device.getDeviceTag());

        // compose full mqtt topic
        String[] topics = XLinkCoreDeviceManager.getInstance()
                .getDeviceTopics(Collections.singletonList(device)).toArray(new String[]{});
        // All of the device's topics are subscribed in one call at AT_LEAST_ONCE, and the shared
        // callback reports the session once for the whole set.
        CloudMQTTClientManager.getInstance().subscribe(topics, MQTTQoS.AT_LEAST_ONCE,
                new SubscribedCallbackImpl(device, msgId));
        return 0;
    }

    /**
     * Only the zero-id check applies here; no connection check is made before the unsubscribe is
     * requested.
     */
    @Override
    public int cloudCloseSession(final int clientInstanceId, final int msgId, final XLinkCoreDevice device) {
        if (device.getDeviceId() == 0) {
            return XLinkErrorCodes.DEVICE_FAIL_DEVICE_ID_IS_ZERO;
        }
        // The tag is forgotten and the event posted before the unsubscribe result is known, so
        // getCloudOpenSessionDeviceTag returns null for this device even if unsubscribing later
        // fails with SESSION_STATE_CLOSE_FAIL.
        forgetDeviceTag(device);
        postSessionEvent("cloud_session_closed", device);

        // compose full mqtt topic
        String[] topics = XLinkCoreDeviceManager.getInstance()
                .getDeviceTopics(Collections.singletonList(device)).toArray(new String[]{});
        CloudMQTTClientManager.getInstance().unsubscribe(topics, new UnsubscribedCallbackImpl(device, msgId));
        return 0;
    }

    /**
     * Builds a subscription task from the ticket and device and submits it to the concurrent
     * queue. Both outcomes report the device id rather than the device object. Success reports
     * code 0 and a null error; failure reports the mapped code and the error.
     */
    @Override
    public Task cloudSubscribeDevice(final int clientInstanceId, final int msgId, final byte[] ticket, final XLinkCoreDevice device) {
        XLog.d(LOG_TAG, "start cloud subscribe device ");
        // 60 * 1000 gives 60000, passed as the dependence timeout of the subscription task.
        XLinkCoreSubscribeCombineTask task = XLinkCoreSubscribeCombineTask.newBuilder()
                .setCoreDevice(device)
                .setTicket(ticket)
                .setDependenceTimeout(60 * 1000)
                .setListener(new TaskListener<XLinkCoreSubscribeResult>() {
                    @Override
                    public void onStart(Task<XLinkCoreSubscribeResult> task) {
                    }

                    @Override
                    public void onComplete(Task<XLinkCoreSubscribeResult> task, XLinkCoreSubscribeResult result) {
                        XLog.d(LOG_TAG, "subscribe device success:" + device.getDeviceTag());
                        if (callback != null && mqttClient != null) {
                            callback.onSubscribeDevice(mqttClient.getInstanceId(), msgId, 0, device.getDeviceId(), null);
                        }
                    }

                    @Override
                    public void onError(Task<XLinkCoreSubscribeResult> task, Throwable error) {
                        XLog.d(LOG_TAG, "subscribe device fail:" + device.getDeviceTag() + " -> " + error);
                        if (callback != null && mqttClient != null) {
                            callback.onSubscribeDevice(mqttClient.getInstanceId(), msgId, XLinkErrorCodeHelper.getErrorCodeFromException(error), device.getDeviceId(), error);
                        }
                    }

                    @Override
                    public void onRetry(Task<XLinkCoreSubscribeResult> task, XLinkCoreSubscribeResult result) {

                    }
                }).build();
        // submit task
        concurrentQueue.submit(task);
        return task;
    }

    /**
     * Cloud writes share the serial queue with local data-point operations.
     */
    @Override
    public int cloudSetDataPoint(int clientInstanceId, final int msgId, final XLinkCoreDevice device, List<XLinkDataPoint> dataPointList) {
        XLog.d(LOG_TAG, "start cloud set datapoint ");
        XLinkCloudSetTask task = XLinkCloudSetTask.newBuilder()
                .setDataPoints(dataPointList)
                .setCoreDevice(device)
                .setListener(new TaskListener<XLinkCoreDevice>() {
                    @Override
                    public void onStart(Task<XLinkCoreDevice> task) {
                    }

                    @Override
                    public void onComplete(Task<XLinkCoreDevice> task, XLinkCoreDevice result) {
                        XLog.d(LOG_TAG, "cloud set datapoint success:" + device.getDeviceTag());
                        if (callback != null && mqttClient != null) {
                            // On success the device reported is the task's result; on failure it
                            // is the device passed in.
                            callback.onSetDataPointCloud(mqttClient.getInstanceId(), result, msgId, 0);
                        }
                    }

                    @Override
                    public void onError(Task<XLinkCoreDevice> task, Throwable error) {
                        XLog.d(LOG_TAG, "cloud set datapoint fail:" + device.getDeviceTag() + " -> " + error);
                        if (callback != null && mqttClient != null) {
                            callback.onSetDataPointCloud(mqttClient.getInstanceId(), device, msgId, XLinkErrorCodeHelper.getErrorCodeFromException(error));
                        }
                    }

                    @Override
                    public void onRetry(Task<XLinkCoreDevice> task, XLinkCoreDevice result) {

                    }
                }).build();
        // submit task
        serialQueue.submit(task);
        return 0;
    }

    /**
     * On success the device passed in is reported with code 0 and the list; on failure the mapped
     * code is reported with a null list.
     */
    @Override
    public int cloudGetDataPoint(int clientInstanceId, final int msgId, final XLinkCoreDevice device) {
        XLog.d(LOG_TAG, "start cloud get datapoint ");
        XLinkCloudGetTask task = XLinkCloudGetTask.newBuilder()
                .setCoreDevice(device)
                .setListener(new TaskListener<List<XLinkDataPoint>>() {
                    @Override
                    public void onStart(Task<List<XLinkDataPoint>> task) {
                    }

                    @Override
                    public void onComplete(Task<List<XLinkDataPoint>> task, List<XLinkDataPoint> result) {
                        XLog.d(LOG_TAG, "cloud get datapoint success:" + device.getDeviceTag());
                        if (callback != null && mqttClient != null) {
                            callback.onGetDataPointCloud(mqttClient.getInstanceId(), device, msgId, 0, result);
                        }
                    }

                    @Override
                    public void onError(Task<List<XLinkDataPoint>> task, Throwable error) {
                        XLog.d(LOG_TAG, "cloud get datapoint fail:" + device.getDeviceTag() + " -> " + error);
                        if (callback != null && mqttClient != null) {
                            callback.onGetDataPointCloud(mqttClient.getInstanceId(), device, msgId, XLinkErrorCodeHelper.getErrorCodeFromException(error), null);
                        }
                    }

                    @Override
                    public void onRetry(Task<List<XLinkDataPoint>> task, List<XLinkDataPoint> result) {

                    }
                }).build();
        // submit task
        serialQueue.submit(task);
        return 0;
    }

    /**
     * Runs on the concurrent queue. Success reports code 0 and the ticket bytes; failure reports
     * the mapped code and null bytes.
     */
    @Override
    public int cloudGetTicket(int clientInstanceId, final int msgId, final XLinkCoreDevice device) {
        XLog.d(LOG_TAG, "start cloud get ticket :" + device.getDeviceId());
        XLinkCloudGetTicketTask task = XLinkCloudGetTicketTask.newBuilder()
                .setCoreDevice(device)
                .setListener(new TaskListener<byte[]>() {
                    @Override
                    public void onStart(Task<byte[]> task) {
                    }

                    @Override
                    public void onComplete(Task<byte[]> task, byte[] result) {
                        XLog.d(LOG_TAG, "cloud get ticket success:" + device.getDeviceTag());
                        if (callback != null && mqttClient != null) {
                            callback.onCloudGetTicket(mqttClient.getInstanceId(), device, msgId, 0, result);
                        }
                    }

                    @Override
                    public void onError(Task<byte[]> task, Throwable error) {
                        XLog.d(LOG_TAG, "cloud get ticket fail:" + device.getDeviceTag() + " -> " + error);
                        if (callback != null && mqttClient != null) {
                            callback.onCloudGetTicket(mqttClient.getInstanceId(), device, msgId, XLinkErrorCodeHelper.getErrorCodeFromException(error), null);
                        }
                    }

                    @Override
                    public void onRetry(Task<byte[]> task, byte[] result) {

                    }
                }).build();
        // submit task
        concurrentQueue.submit(task);
        return 0;
    }

    /**
     * Returns the disconnected code when the cloud client is offline, otherwise 0. The integer QoS
     * is converted with MQTTQoS.fromIntValue. The outcome is only logged, so the caller receives
     * no XLinkCoreCallback for it.
     */
    @Override
    public int mqttTopicSubscribe(int clientInstanceId, int msgId, String topic, int mqttQos) {
        if (!CloudMQTTClientManager.getInstance().isConnected()) {
            return XLinkErrorCodes.PROTOCOL_FAIL_CLOUD_CM_DISCONNECTED;
        }

        CloudMQTTClientManager.getInstance().subscribe(new String[] {topic},
                MQTTQoS.fromIntValue(mqttQos),
                new SimpleSubscribedCallbackImpl(topic));
        return 0;
    }

    /**
     * Makes no connection check and always returns 0; the result is only logged.
     */
    @Override
    public int mqttTopicUnsubscribe(int clientInstanceId, int msgId, String topic) {
        CloudMQTTClientManager.getInstance().unsubscribe(new String[]{topic},
                new SimpleUnsubscribedCallbackImpl(topic));
        return 0;
    }

    /**
     * Publishes the message's topic, payload, converted QoS and retain flag once the cloud client
     * is connected. Delivery success or failure is only logged.
     */
    @Override
    public int mqttTopicPublish(int clientInstanceId, int msgId, XLinkCoreMQTTMessage mqttMessage) {
        if (!CloudMQTTClientManager.getInstance().isConnected()) {
            return XLinkErrorCodes.PROTOCOL_FAIL_CLOUD_CM_DISCONNECTED;
        }

        CloudMQTTClientManager.getInstance().publish(mqttMessage.getTopic(),
                mqttMessage.getPayload(),
                MQTTQoS.fromIntValue(mqttMessage.getQos()),
                mqttMessage.isRetain(),
                new SimplePublishCallbackImpl(mqttMessage.getTopic()));
        return 0;
    }

    /**
     * Posts to SimpleEventBus under the given event name, with the device as the payload.
     */
    private void postSessionEvent(String event, XLinkCoreDevice device) {
        SimpleEventBus.getInstance().post(event, device);
    }

    /**
     * 保存已打开云端会话的设备 id 与 tag。
     */
    protected final Map<Integer, String> deviceTags = new HashMap<>();

    /**
     * Called from SubscribedCallbackImpl once a cloud session opens. A later call for the same
     * device id overwrites the earlier tag. This method, forgetDeviceTag and
     * getCloudOpenSessionDeviceTag all lock on the map itself, so every access to deviceTags is
     * serialized.
     */
    public void rememberDeviceTag(@NotNull XLinkCoreDevice device) {
        int devid = device.getDeviceId();
        String deviceTag = device.getDeviceTag();
        synchronized (deviceTags) {
            deviceTags.put(devid, deviceTag);
        }
    }

    /**
     * Removing an id that was never stored leaves the map unchanged.
     */
    public void forgetDeviceTag(@NotNull XLinkCoreDevice device) {
        int devid = device.getDeviceId();
        synchronized (deviceTags) {
            deviceTags.remove(devid);
        }
    }

    /**
     * Returns null until createXlinkMQTTClient has run.
     */
    public XLinkCoreXLinkMQTTClient getClientInstance() {
        return mqttClient;
    }

    /**
     * Returns null for any device id with no open cloud session, including one already closed
     * through cloudCloseSession.
     */
    @Nullable
    public String getCloudOpenSessionDeviceTag(int devid) {
        synchronized (deviceTags) {
            return deviceTags.get(devid);
        }
    }

    /**
     * Reports the result of the cloud open-session subscription. It is static, so it holds only
     * the device and msgId and fetches the callback and client from the singleton when the reply
     * arrives.
     */
    private static class SubscribedCallbackImpl implements MqttClientInterface.SubscribeCallback {

        XLinkCoreDevice device;
        int msgId;

        SubscribedCallbackImpl(XLinkCoreDevice device, int msgId) {
            this.device = device;
            this.msgId = msgId;
        }

        @Override
        public void onSuccess() {
            // Read at reply time, so a deinit between the request and the reply leaves callback
            // null and leads to the warning branch.
            XLinkCoreCallback callback = XLinkCoreSDKInterfaceJavaImpl.getInstance().callback;
            XLinkCoreXLinkMQTTClient mqttClient = XLinkCoreSDKInterfaceJavaImpl.getInstance().mqttClient;

            // remember tag
            XLinkCoreSDKInterfaceJavaImpl.getInstance().rememberDeviceTag(device);
            XLog.d(LOG_TAG, device.getDeviceTag() + " cloud open session success");
            if (callback != null && mqttClient != null) {
                callback.onCloudSessionStateChanged(
                        mqttClient.getInstanceId(),
                        msgId,
                        XLinkCoreCloudSessionState.SESSION_STATE_OPEN,
                        0, device, null);
            } else {
                XLog.w(LOG_TAG, "cloudOpenSession: mInjectedCallback is null");
            }
        }

        /**
         * On failure no tag is stored; the caller gets SESSION_STATE_OPEN_FAIL with the throwable,
         * and the integer argument stays 0 as in the success case.
         */
        @Override
        public void onFailure(Throwable throwable) {
            XLinkCoreCallback callback = XLinkCoreSDKInterfaceJavaImpl.getInstance().callback;
            XLinkCoreXLinkMQTTClient mqttClient = XLinkCoreSDKInterfaceJavaImpl.getInstance().mqttClient;

            XLog.d(LOG_TAG, device.getDeviceTag() + " cloud open session fail:" + throwable);
            if (callback != null && mqttClient != null) {
                callback.onCloudSessionStateChanged(
                        mqttClient.getInstanceId(),
                        msgId,
                        XLinkCoreCloudSessionState.SESSION_STATE_OPEN_FAIL,
                        0, device, throwable);
            } else {
                XLog.w(LOG_TAG, "cloudOpenSession: mInjectedCallback is null");
            }
        }
    }

    /**
     * Reports the result of the cloud close-session unsubscribe as SESSION_STATE_CLOSED or
     * SESSION_STATE_CLOSE_FAIL. Unlike the subscribe callback, it reports nothing and logs no
     * warning when callback or mqttClient is null.
     */
    private static class UnsubscribedCallbackImpl implements MqttClientInterface.UnsubscribeCallback {

        XLinkCoreDevice device;
        int msgId;

        UnsubscribedCallbackImpl(XLinkCoreDevice device, int msgId) {
            this.device = device;
            this.msgId = msgId;
        }

        @Override
        public void onSuccess() {
            XLog.d(LOG_TAG, "cloud close session success");
            XLinkCoreCallback callback = XLinkCoreSDKInterfaceJavaImpl.getInstance().callback;
            XLinkCoreXLinkMQTTClient mqttClient = XLinkCoreSDKInterfaceJavaImpl.getInstance().mqttClient;

            if (callback != null && mqttClient != null) {
                callback.onCloudSessionStateChanged(
                        mqttClient.getInstanceId(),
                        msgId,
                        XLinkCoreCloudSessionState.SESSION_STATE_CLOSED,
                        0, device, null);
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
            XLog.d(LOG_TAG, "cloud close session fail:" + throwable);
            XLinkCoreCallback callback = XLinkCoreSDKInterfaceJavaImpl.getInstance().callback;
            XLinkCoreXLinkMQTTClient mqttClient = XLinkCoreSDKInterfaceJavaImpl.getInstance().mqttClient;

            if (callback != null && mqttClient != null) {
                callback.onCloudSessionStateChanged(
                        mqttClient.getInstanceId(),
                        msgId,
                        XLinkCoreCloudSessionState.SESSION_STATE_CLOSE_FAIL,
                        0, device, throwable);
            }
        }
    }

    /**
     * Used for raw topic subscriptions; both outcomes only write a log line containing the topic.
     */
    private static class SimpleSubscribedCallbackImpl implements MqttClientInterface.SubscribeCallback {

        String topic;

        SimpleSubscribedCallbackImpl(String topic) {
            this.topic = topic;
        }

        @Override
        public void onSuccess() {
            XLog.d(LOG_TAG, "cloud subscribed topic [" + topic + "] success");
        }

        @Override
        public void onFailure(Throwable throwable) {
            XLog.d(LOG_TAG, "cloud subscribed topic [" + topic + "] fail");
        }
    }

    /**
     * Used for raw topic unsubscriptions; both outcomes are only logged, and the failure cause is
     * not included in the log.
     */
    private static class SimpleUnsubscribedCallbackImpl implements MqttClientInterface.UnsubscribeCallback {

        String topic;

        SimpleUnsubscribedCallbackImpl(String topic) {
            this.topic = topic;
        }

        @Override
        public void onSuccess() {
            XLog.d(LOG_TAG, "cloud unsubscribed topic [" + topic + "] success");
        }

        @Override
        public void onFailure(Throwable throwable) {
            XLog.d(LOG_TAG, "cloud unsubscribed topic [" + topic + "] fail");
        }
    }

    /**
     * Used by mqttTopicPublish; success and failure are only logged with the topic, and the
     * throwable is not recorded.
     */
    private static class SimplePublishCallbackImpl implements MqttClientInterface.PublishCallback {

        String topic;

        SimplePublishCallbackImpl(String topic) {
            this.topic = topic;
        }

        @Override
        public void onSuccess() {
            XLog.d(LOG_TAG, "cloud publish topic [" + topic + "] success");
        }

        @Override
        public void onFailure(Throwable throwable) {
            XLog.d(LOG_TAG, "cloud publish topic [" + topic + "] fail");
        }
    }
}
