/*
 * Routes the SDK's engine calls to devices on the local network, through a local MQTT broker and
 * device manager, and to the cloud, through an MQTT connection task. It reports every outcome back
 * to the listener taken from the config. initialize must run first: it stores that listener,
 * starts two task queues, the MQTT service, the local broker and the device manager, and builds
 * the cloud and local data handlers. createClient then builds the MQTT client whose instance id
 * gates most calls. Each request becomes a task whose listener turns completion or error into a
 * callback tagged with the caller's requestId. deinitialize stops the services and clears the
 * listener, and every path that calls the listener checks it first.
 */
package cn.aldevia.sdk.core.java;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.SimpleEventBus;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreEngine;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.XLinkCoreListener;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.java.cloud.CloudConnectTask;
import cn.aldevia.sdk.core.java.cloud.CloudDataHandler;
import cn.aldevia.sdk.core.java.cloud.CloudGetTicketTask;
import cn.aldevia.sdk.core.java.cloud.ProbeDataPointsTask;
import cn.aldevia.sdk.core.java.cloud.SetDataPointsTask;
import cn.aldevia.sdk.core.java.cloud.SubscribeCombineTask;
import cn.aldevia.sdk.core.java.local.DataPointSetTask;
import cn.aldevia.sdk.core.java.local.GetDataPointsTask;
import cn.aldevia.sdk.core.java.local.GetDeviceInfoTask;
import cn.aldevia.sdk.core.java.local.GetTicketTask;
import cn.aldevia.sdk.core.java.local.LocalDataHandler;
import cn.aldevia.sdk.core.java.local.LocalDeviceManager;
import cn.aldevia.sdk.core.java.local.LocalSessionOpenTask;
import cn.aldevia.sdk.core.java.local.PairingTask;
import cn.aldevia.sdk.core.java.mqtt.LocalMqttBroker;
import cn.aldevia.sdk.core.java.mqtt.MqttClient;
import cn.aldevia.sdk.core.java.mqtt.MqttServiceManager;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.mqtt.SessionManager;
import cn.aldevia.sdk.core.model.XLinkCoreApp;
import cn.aldevia.sdk.core.model.XLinkCoreCloudConnectionState;
import cn.aldevia.sdk.core.model.XLinkCoreCloudLoginOpt;
import cn.aldevia.sdk.core.model.XLinkCoreCloudSessionState;
import cn.aldevia.sdk.core.model.XLinkCoreConfig;
import cn.aldevia.sdk.core.model.XLinkCoreDataPoint;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCoreDeviceInfo;
import cn.aldevia.sdk.core.model.XLinkCoreEventNotify;
import cn.aldevia.sdk.core.model.XLinkCoreLocalConnectionState;
import cn.aldevia.sdk.core.model.XLinkCoreLocalSessionState;
import cn.aldevia.sdk.core.model.XLinkCoreOpenLocalSessionResult;
import cn.aldevia.sdk.core.model.XLinkCorePairingEvent;
import cn.aldevia.sdk.core.model.XLinkCorePairingOpt;
import cn.aldevia.sdk.core.model.XLinkCorePairingResult;
import cn.aldevia.sdk.core.model.XLinkCoreStartOpt;
import cn.aldevia.sdk.core.model.XLinkCoreSubscribeResult;
import cn.aldevia.sdk.core.model.XLinkCoreSysEvent;
import cn.aldevia.sdk.core.model.XLinkCoreXLinkMQTTClient;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListener;
import cn.aldevia.sdk.task.TaskQueue;
import cn.aldevia.sdk.task.TaskQueueManager;
import cn.aldevia.sdk.task.exector.SerialTaskExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CoreSdkJavaInterface implements XLinkCoreEngine {
    private static final String TAG = "CoreSDKInterfaceJava";

    // ----------------- Main ---------------------
    private XLinkCoreListener callback;
    /**
     * Only closeLocalSession uses this, to post a delayed session-closed notification. It is
     * created in initialize and shut down in deinitialize.
     */
    private ScheduledExecutorService scheduler;

    // ----------------- Task Queue ---------------------
    private TaskQueue taskQueue;
    /**
     * Built on a SerialTaskExecutor. The local and cloud data point get and set tasks are queued
     * here. Device info, pairing, session opening, both ticket fetches, subscribe and the cloud
     * connect task go to taskQueue instead.
     */
    private TaskQueue serialTaskQueue;

    // ----------------- Client ---------------------
    private XLinkCoreXLinkMQTTClient mqttClient;

    // ----------------- 云端 ---------------------
    private CloudConnectTask cloudConnectionTask;
    /**
     * Built in initialize around cloudCallback and set to null in deinitialize. The message
     * callback in connectCloud hands every received publish to it, and
     * localMessageCallback.isDuplicate asks it whether the same bytes are already cached.
     */
    private CloudDataHandler cloudMessageDispatcher;
    /**
     * Receives cloud messages from cloudMessageDispatcher. Every handler drops its event while
     * callback or mqttClient is null, so nothing is reported before initialize and createClient,
     * or after deinitialize clears the callback.
     */
    private CloudDataHandler.DataHandlerListener cloudCallback = new CloudDataHandler.DataHandlerListener() {

        // Lets the cloud dispatcher ask the local handler whether these bytes already arrived over
        // the local path. The answer is false until initialize has built the local handler.
        @Override
        public boolean isCached(byte[] cloudMessageBytes) {
            return localMessageHandler != null && localMessageHandler.isDuplicate(cloudMessageBytes);
        }

        // Only devices in cloudDevices are reported: those whose cloud subscribe succeeded in
        // openCloudSession and that closeCloudSession has not removed since. The first entry with
        // a matching deviceId wins, and data for an unknown id is dropped.
        @Override
        public void onDataPoints(int deviceId, List<XLinkCoreDataPoint> dataPoints) {
            if (callback == null || mqttClient == null) {
                return;
            }
            for (XLinkCoreDevice cloudMessageDevice : cloudDevices) {
                if (cloudMessageDevice.getDeviceId() == deviceId) {
                    // The device passed on is the object stored by openCloudSession's subscribe
                    // success, not a fresh lookup.
                    callback.onCloudDataPointUpdated(mqttClient.getInstanceId(), cloudMessageDevice, dataPoints);
                    break;
                }
            }
        }

        // Event notifies and system events are passed on with no device filter, unlike cloud data
        // points, which need a matching entry in cloudDevices.
        @Override
        public void onEvent(XLinkCoreEventNotify notify) {
            if (callback == null || mqttClient == null) {
                return;
            }
            callback.onEventNotifyReceived(mqttClient.getInstanceId(), notify);
        }

        @Override
        public void onSysEvent(XLinkCoreSysEvent event) {
            if (callback == null || mqttClient == null) {
                return;
            }
            callback.onSysEventReceived(mqttClient.getInstanceId(), event);
        }
    };
    /**
     * Devices with an open cloud session. A device subscribed twice is added twice, and
     * closeCloudSession removes one matching entry per call.
     */
    private List<XLinkCoreDevice> cloudDevices = new ArrayList<>();
    /**
     * Only the cloud connection listener in connectCloud sets this: true on connected, false on
     * connecting or disconnected. openCloudSession and closeCloudSession check it before touching
     * the cloud client.
     */
    private boolean cloudConnected;
    /**
     * Stored by connectCloud from the login options and returned by getUserId. The same value goes
     * into the app topic that connectCloud subscribes to.
     */
    private int userId;
    private String authToken;

    // ----------------- 本地 ---------------------
    private LocalDataHandler localMessageHandler;
    /**
     * Registered with LocalDeviceManager in initialize. Connection changes go straight to the
     * listener. Raw client messages go to localMessageHandler, the handler built around
     * localMessageCallback, which reports data points from there.
     */
    private LocalDeviceManager.DeviceListener localDeviceListener = new LocalDeviceManager.DeviceListener() {
        @Override
        public void onDeviceConnected(XLinkCoreDevice device) {
            if (callback == null || mqttClient == null) {
                return;
            }
            callback.onLocalDeviceConnectionStateChanged(mqttClient.getInstanceId(), XLinkCoreLocalConnectionState.CONNECTED, device);
        }

        @Override
        public void onDeviceDisconnected(XLinkCoreDevice device) {
            if (callback == null || mqttClient == null) {
                return;
            }
            callback.onLocalDeviceConnectionStateChanged(mqttClient.getInstanceId(), XLinkCoreLocalConnectionState.DISCONNECTED, device);
        }

        @Override
        public void onClientMessage(int unusedInstanceId, String sessionId, byte[] localMessageBytes) {
            // Raw messages are dropped before initialize builds the handler and before
            // createClient sets mqttClient. The first parameter is not consulted; each message is
            // keyed by sessionId only.
            if (localMessageHandler == null || mqttClient == null) {
                return;
            }
            localMessageHandler.onMessage(sessionId, localMessageBytes);
        }
    };
    /**
     * Given to the LocalDataHandler built in initialize. It answers that handler's duplicate
     * checks against the cloud side and turns local data points into onLocalDataPointUpdated
     * calls.
     */
    private LocalDataHandler.DataListener localMessageCallback = new LocalDataHandler.DataListener() {
        // This mirrors cloudCallback.isCached. Local bytes count as a duplicate when the cloud
        // dispatcher has them cached, and never once deinitialize has cleared the dispatcher.
        @Override
        public boolean isDuplicate(byte[] localMessageBytes) {
            return cloudMessageDispatcher != null && cloudMessageDispatcher.isCached(localMessageBytes);
        }

        @Override
        public void onDataPoints(String sessionId, List<XLinkCoreDataPoint> dataPoints) {
            // The session id maps to a device only after openLocalSession's success path has
            // called markConnected for it. Data for a session with no device is dropped.
            XLinkCoreDevice localMessageDevice = LocalDeviceManager.getInstance().getDeviceBySessionId(sessionId);
            if (localMessageDevice == null || callback == null || mqttClient == null) {
                return;
            }
            callback.onLocalDataPointUpdated(mqttClient.getInstanceId(), localMessageDevice, dataPoints);
        }

    };

    /**
     * Holder idiom: INSTANCE is created on the first call to getInstance. Class initialization
     * runs once, so concurrent first calls all get the same object.
     */
    private static class SingletonHolder {
        private static final CoreSdkJavaInterface INSTANCE = new CoreSdkJavaInterface();
    }

    public static CoreSdkJavaInterface getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Private, so only the holder creates the instance. The MQTT service logger is set up once
     * here, before initialize is ever called.
     */
    private CoreSdkJavaInterface() {
        MqttServiceManager.getInstance().setupLogger();
    }

    /**
     * The MQTT service is started before the broker, because the broker is started with the
     * gateway read from that service. The returned id is the argument unchanged. The id that later
     * calls are checked against comes from createClient, not from here.
     */
    @Override
    public int initialize(XLinkCoreConfig config, int instanceId) {
        XLog.d(TAG, "init");
        callback = config.getCallback();
        initTaskQueues();
        LocalDeviceManager.getInstance().addListener(localDeviceListener);
        MqttServiceManager.getInstance().start();
        LocalMqttBroker.getInstance().start(MqttServiceManager.getInstance().getGateway());
        LocalDeviceManager.getInstance().start();
        // Each handler's callback refers to the other handler. Until both exist, the duplicate
        // check on either side answers false.
        cloudMessageDispatcher = new CloudDataHandler(cloudCallback);
        localMessageHandler = new LocalDataHandler(localMessageCallback);
        // A pool with zero core threads, used only for the delayed notification in
        // closeLocalSession.
        scheduler = Executors.newScheduledThreadPool(0);

        return instanceId;
    }

    /**
     * Teardown order: the cloud connection first, then both named task queues, the MQTT service,
     * the broker and the device manager. The listener and the cloud dispatcher are cleared only
     * after that. Returns the given id unchanged.
     */
    @Override
    public int deinitialize(int instanceId) {
        XLog.d(TAG, "deinit");
        // Setting the task to null also turns later disconnectCloud and
        // cancelCloudConnectionRetryWaiting calls into no-ops, since both check for null first.
        if (cloudConnectionTask != null) {
            cloudConnectionTask.disconnect();
            cloudConnectionTask = null;
        }
        // These names match the ones under which initTaskQueues started the queues. The manager
        // stops queues by name, so a change to either string must be made in both places.
        TaskQueueManager.getInstance().stop("QUEUE_INNER_TASK_QUEUE");
        TaskQueueManager.getInstance().stop("QUEUE_INNER_SERIAL_TASK_QUEUE");
        MqttServiceManager.getInstance().stop();
        LocalMqttBroker.getInstance().stop();
        LocalDeviceManager.getInstance().stop();
        // 清理操作在该位置进行
        callback = null;
        cloudMessageDispatcher = null;
        if (scheduler != null) {
            // Once shut down, the scheduler rejects new work, so closeLocalSession's schedule call
            // throws RejectedExecutionException until initialize runs again.
            scheduler.shutdown();
        }
        return instanceId;
    }

    /**
     * Creates the default queue from the manager's default config and a second queue on a
     * SerialTaskExecutor. Each is started under a fixed name that deinitialize later stops.
     */
    private void initTaskQueues() {
        taskQueue = TaskQueueManager.getInstance().createTaskQueueWithDefaultConfig();
        TaskQueueManager.getInstance().start("QUEUE_INNER_TASK_QUEUE", taskQueue);
        serialTaskQueue = new TaskQueue(new SerialTaskExecutor(), false);
        TaskQueueManager.getInstance().start("QUEUE_INNER_SERIAL_TASK_QUEUE", serialTaskQueue);
    }

    /**
     * Builds the one client this engine keeps. A second call replaces it, and the new instance id
     * becomes the value every isInstanceValid check compares against.
     */
    @Override
    public XLinkCoreXLinkMQTTClient createClient(XLinkCoreStartOpt opt, int internalInstanceId) {
        XLog.d(TAG, "create MQTTClient Instance:X:APP;A:4;V:1;");
        XLinkCoreApp xLinkCloudApp = new XLinkCoreApp();
        // The username doubles as the app id. An empty one gives 0, and any other is parsed as an
        // int, so "1234" gives 1234. A non-numeric username throws NumberFormatException from
        // Integer.parseInt.
        xLinkCloudApp.setAppId(StringUtil.isEmpty(opt.getUsername()) ? 0 : Integer.parseInt(opt.getUsername()));

        mqttClient = new XLinkCoreXLinkMQTTClient();
        // loginCloud later connects to this stored URL, so the scheme chosen by buildHostUrl here
        // decides whether the cloud link uses SSL.
        mqttClient.setHostUrl(buildHostUrl(opt.isEnableSSL(), opt.getHost(), opt.getPort()));
        mqttClient.setUsername(opt.getUsername());
        mqttClient.setPassword(opt.getPassword());
        // A fixed client id. connectCloud builds its own id and appends the auth resource when one
        // is set.
        mqttClient.setClientId("X:APP;A:4;V:1;");
        mqttClient.setInstanceId(internalInstanceId);
        mqttClient.setType(0);
        mqttClient.setKeepAlive((short) 60);
        mqttClient.setApp(xLinkCloudApp);

        return mqttClient;
    }

    /**
     * Marks the current client as deallocated and returns requestId unchanged, or -1 when
     * instanceId does not match.
     */
    @Override
    public int destroyClient(int instanceId, int requestId) {
        if (!isInstanceValid(instanceId)) {
            return -1;
        }
        XLog.d(TAG, "destory MQTTClient Instance:" + instanceId);
        // Only the flag changes. mqttClient still holds this object, so later calls with the same
        // id still pass the instance check.
        mqttClient.setDealloced(true);
        return requestId;
    }

    /**
     * Broadcasts a local advertise and returns requestId unchanged, or -1 when instanceId does not
     * match.
     */
    @Override
    public int broadcastAdvertise(int instanceId, int requestId) {
        if (!isInstanceValid(instanceId)) {
            return -1;
        }
        XLog.d(TAG, "broadcast advertise");
        LocalDeviceManager.getInstance().broadcastAdvertise();
        return requestId;
    }

    // 这个用来发送设备信息的请求
    @Override
    public Task getDeviceInfo(int instanceId, final int requestId, final XLinkCoreDevice device) {
        if (!isInstanceValid(instanceId)) {
            return null;
        }
        XLog.d(TAG, "start getting device info");
        // Runs a GetDeviceInfoTask with a timeout of 4000 on the default queue.
        // onLocalDeviceInfoResult gets the filled info with a null error, or a null info with the
        // error.
        final GetDeviceInfoTask task = GetDeviceInfoTask.newBuilder()
                .setDevice(device)
                .setTimeout(4000)
                .setListener(new TaskListener<XLinkCoreDevice>() {
                    @Override
                    public void onStart(Task<XLinkCoreDevice> task) {
                    }

                    @Override
                    public void onRetry(Task<XLinkCoreDevice> task, XLinkCoreDevice XLinkCoreDevice) {
                    }

                    @Override
                    public void onComplete(Task<XLinkCoreDevice> task, XLinkCoreDevice result) {
                        XLog.d(TAG, "get device info success:" + ((GetDeviceInfoTask) task).getDevice().getClientInfo());
                        XLog.d(TAG, "device info: DHInterface:" + ((GetDeviceInfoTask) task).getDevice().getDHInterface());

                        if (callback == null || mqttClient == null) {
                            return;
                        }

                        // The info object passed to the listener is newly built from four fields
                        // of the task's result. The device argument is the one held by the task.
                        XLinkCoreDeviceInfo deviceInfo = new XLinkCoreDeviceInfo();
                        deviceInfo.setBound(result.isBound());
                        deviceInfo.setProtocolVersion(result.getProtocolVersion());
                        deviceInfo.setMac(result.getMac());
                        deviceInfo.setPid(result.getProductId());
                        callback.onLocalDeviceInfoResult(mqttClient.getInstanceId(), requestId, ((GetDeviceInfoTask) task).getDevice(), deviceInfo, null);
                    }

                    @Override
                    public void onError(Task<XLinkCoreDevice> task, Throwable error) {
                        XLog.d(TAG, "get device info fail:" + ((GetDeviceInfoTask) task).getDevice().getClientInfo() + " -> " + error);
                        if (callback == null || mqttClient == null) {
                            return;
                        }
                        callback.onLocalDeviceInfoResult(mqttClient.getInstanceId(), requestId, ((GetDeviceInfoTask) task).getDevice(), null, error);
                    }
                })
                .build();

        // The caller gets the submitted task back. The device info itself arrives only through
        // onLocalDeviceInfoResult, never through the return value.
        taskQueue.submit(task);

        return task;
    }

    /**
     * Pairs with the device on the default queue, using the ticket and PIN code from pairingOpt.
     * Success reports PAIRING_EVENT_BOUND with the task's result. Failure reports
     * PAIRING_EVENT_PAIRING_FAIL with a new result built from the error code. Returns the task, or
     * null on an instance mismatch.
     */
    @Override
    public Task pairDevice(int instanceId, final int requestId, XLinkCoreDevice device, XLinkCorePairingOpt pairingOpt) {
        if (!isInstanceValid(instanceId)) {
            return null;
        }
        final PairingTask task = PairingTask.newBuilder()
                .setDevice(device)
                .setTicket(pairingOpt.getTicket())
                .setPinCode(pairingOpt.getPinCode())
                .setListener(new TaskListener<XLinkCorePairingResult>() {
                    @Override
                    public void onStart(Task<XLinkCorePairingResult> task) {
                    }

                    @Override
                    public void onRetry(Task<XLinkCorePairingResult> task, XLinkCorePairingResult XLinkCorePairingResult) {
                    }

                    @Override
                    public void onComplete(Task<XLinkCorePairingResult> task, XLinkCorePairingResult result) {
                        XLog.d(TAG, "pair device success:" + ((PairingTask) task).getDevice().getClientInfo());

                        if (callback == null || mqttClient == null) {
                            return;
                        }

                        callback.onLocalPairingResult(mqttClient.getInstanceId(), requestId, XLinkCorePairingEvent.PAIRING_EVENT_BOUND, ((PairingTask) task).getDevice(), result);
                    }

                    @Override
                    public void onError(Task<XLinkCorePairingResult> task, Throwable error) {
                        XLog.d(TAG, "pair device fail:" + ((PairingTask) task).getDevice().getClientInfo() + " -> " + error);
                        if (callback == null || mqttClient == null) {
                            return;
                        }

                        // Errors that are not XLinkCoreException get -100. The byte cast below
                        // keeps only the low 8 bits, so -100 stays -100 but a code such as 300
                        // becomes 44.
                        int retCode = -100;
                        if (error instanceof XLinkCoreException) {
                            retCode = ((XLinkCoreException) error).retCode;
                        }
                        callback.onLocalPairingResult(mqttClient.getInstanceId(), requestId, XLinkCorePairingEvent.PAIRING_EVENT_PAIRING_FAIL, ((PairingTask) task).getDevice(),
                                new XLinkCorePairingResult((byte) retCode));
                    }
                })
                .build();

        taskQueue.submit(task);

        return task;
    }

    /**
     * Delegates to closeLocalSession, which closes the device's local session and reports the close
     * through onLocalSessionOpened. Returns requestId.
     */
    @Override
    public int unpairDevice(int instanceId, int requestId, XLinkCoreDevice device) {
        if (!isInstanceValid(instanceId)) {
            return -1;
        }
        closeLocalSession(instanceId, requestId, device);
        return requestId;
    }

    /**
     * A device with no client on the local broker gets null back before any task is built, so no
     * callback ever fires for that request. Otherwise the session is opened on the default queue
     * and the task is returned. Success reports SESSION_STATE_OPEN with the result, and failure
     * reports SESSION_STATE_CLOSED with the error.
     */
    @Override
    public Task openLocalSession(int instanceId, final int requestId, final XLinkCoreDevice device) {
        if (!isInstanceValid(instanceId)) {
            return null;
        }
        XLog.d(TAG, "start local open session:" + device.getClientInfo());
        LocalMqttBroker.ConnectedClient connectedClient = LocalMqttBroker.getInstance().findClientForDevice(device);
        if (connectedClient == null) {
            XLog.d(TAG, "start local open session. client is null :" + ByteUtil.bytesToHex(device.getMac()));
            return null;
        }
        final LocalSessionOpenTask task = LocalSessionOpenTask.newBuilder()
                .setDevice(device)
                .setListener(new TaskListener<XLinkCoreOpenLocalSessionResult>() {
                    @Override
                    public void onStart(Task<XLinkCoreOpenLocalSessionResult> task) {
                    }

                    @Override
                    public void onRetry(Task<XLinkCoreOpenLocalSessionResult> task, XLinkCoreOpenLocalSessionResult XLinkCoreOpenLocalSessionResult) {
                    }

                    @Override
                    public void onComplete(Task<XLinkCoreOpenLocalSessionResult> task, XLinkCoreOpenLocalSessionResult result) {
                        XLog.d(TAG, "local open session success:" + device.getClientInfo());
                        // 这里设置了local session id
                        LocalDeviceManager.getInstance().markConnected(result.getSessionId(), device);
                        // markConnected runs before the listener guard, so the session is still
                        // recorded after deinitialize has cleared the callback.
                        if (callback == null || mqttClient == null) {
                            return;
                        }

                        callback.onLocalSessionOpened(mqttClient.getInstanceId(), requestId, XLinkCoreLocalSessionState.SESSION_STATE_OPEN, result, null);
                    }

                    @Override
                    public void onError(Task<XLinkCoreOpenLocalSessionResult> task, Throwable error) {
                        XLog.d(TAG, "local open session fail:" + device.getClientInfo() + " -> " + error);
                        if (callback == null || mqttClient == null) {
                            return;
                        }
                        int retCode = -100;
                        if (error instanceof XLinkCoreException) {
                            retCode = ((XLinkCoreException) error).retCode;
                        }
                        callback.onLocalSessionOpened(mqttClient.getInstanceId(), requestId, XLinkCoreLocalSessionState.SESSION_STATE_CLOSED, null, error);
                    }
                })
                .build();

        taskQueue.submit(task);
        return task;
    }

    /**
     * Works in this order: post the close event, drop the session SessionManager keeps under the
     * MAC's hex string, close the broker client's handler, then report the close 100 ms later on
     * the scheduler. The method returns requestId at once, and the report arrives later through
     * onLocalSessionOpened with SESSION_STATE_CLOSED.
     */
    @Override
    public int closeLocalSession(int instanceId, final int requestId, final XLinkCoreDevice device) {
        if (!isInstanceValid(instanceId)) {
            return -1;
        }
        postDeviceEvent("local_session_closed", device);
        XLinkCoreDevice.LocalSession session = SessionManager.getInstance().getLocalSession(ByteUtil.bytesToHex(device.getMac()));
        // A missing session gives an empty id, which skips both the disconnect mark and the
        // removal. The broker handler below is still closed either way.
        String sessionId = session != null ? session.getSessionId() : "";
        if (!StringUtil.isEmpty(sessionId)) {
            LocalDeviceManager.getInstance().markDisconnected(sessionId);
            SessionManager.getInstance().removeLocalSession(ByteUtil.bytesToHex(device.getMac()));
        }
        if (LocalMqttBroker.getInstance() != null) {
            LocalMqttBroker.ConnectedClient localClient = LocalMqttBroker.getInstance().findClientForDevice(device);
            if (localClient != null && localClient.getHandler() != null) {
                localClient.getHandler().close();
            }
        }

        // 延迟通知会话关闭
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                if (callback == null || mqttClient == null) {
                    return;
                }

                // This id is read from the device object when the task runs, not from the
                // SessionManager lookup above. If the device holds no local session, the result
                // carries null.
                String sessionId = device.getLocalSession() != null ? device.getLocalSession().getSessionId() : null;
                callback.onLocalSessionOpened(mqttClient.getInstanceId(), requestId, XLinkCoreLocalSessionState.SESSION_STATE_CLOSED, new XLinkCoreOpenLocalSessionResult(sessionId), null);
            }
        }, 100L, TimeUnit.MILLISECONDS);
        XLog.d(TAG, "local close session success:" + device.getClientInfo());
        return requestId;

    }

    /**
     * Writes data points to the device locally through the serial queue. onLocalSetDataPointResult
     * gets 0 on success, or the error code (-100 for other errors). Returns requestId, or -1 on an
     * instance mismatch.
     */
    @Override
    public int setLocalDataPoints(int instanceId, final int requestId, final XLinkCoreDevice device, final List<XLinkCoreDataPoint> dataPoints) {
        if (!isInstanceValid(instanceId)) {
            return -1;
        }
        // Queued on serialTaskQueue together with the other data point get and set tasks, not on
        // the default queue.
        final DataPointSetTask task = DataPointSetTask.newBuilder()
                .setDataPoints(dataPoints)
                .setDevice(device)
                .setListener(new TaskListener<XLinkCoreDevice>() {
                    @Override
                    public void onStart(Task<XLinkCoreDevice> task) {
                    }

                    @Override
                    public void onRetry(Task<XLinkCoreDevice> task, XLinkCoreDevice XLinkCoreDevice) {
                    }

                    @Override
                    public void onComplete(Task<XLinkCoreDevice> task, XLinkCoreDevice result) {
                        XLog.d(TAG, "local set datapoint success:" + device.getClientInfo());
                        if (callback == null || mqttClient == null) {
                            return;
                        }
                        callback.onLocalSetDataPointResult(mqttClient.getInstanceId(), requestId, 0, ((DataPointSetTask) task).getDevice());
                    }

                    @Override
                    public void onError(Task<XLinkCoreDevice> task, Throwable error) {
                        XLog.d(TAG, "local set datapoint fail:" + device.getClientInfo() + " -> " + error);
                        if (callback == null || mqttClient == null) {
                            return;
                        }
                        int retCode = -100;
                        if (error instanceof XLinkCoreException) {
                            retCode = ((XLinkCoreException) error).retCode;
                        }
                        callback.onLocalSetDataPointResult(mqttClient.getInstanceId(), requestId, retCode, ((DataPointSetTask) task).getDevice());
                    }
                }).build();

        serialTaskQueue.submit(task);

        return requestId;
    }

    /**
     * Reads the device's data points locally through the serial queue. onLocalGetDataPointResult
     * gets the list with 0, or null with the error code.
     */
    @Override
    public int getLocalDataPoints(int instanceId, final int requestId, final XLinkCoreDevice device) {
        if (!isInstanceValid(instanceId)) {
            return -1;
        }
        final GetDataPointsTask task = GetDataPointsTask.newBuilder()
                .setDevice(device)
                .setListener(new TaskListener<List<XLinkCoreDataPoint>>() {
                    @Override
                    public void onStart(Task<List<XLinkCoreDataPoint>> task) {
                    }

                    @Override
                    public void onRetry(Task<List<XLinkCoreDataPoint>> task, List<XLinkCoreDataPoint> XLinkCoreDataPoints) {
                    }

                    @Override
                    public void onComplete(Task<List<XLinkCoreDataPoint>> task, List<XLinkCoreDataPoint> result) {
                        XLog.d(TAG, "local get datapoint success:" + device.getClientInfo());
                        if (callback == null || mqttClient == null) {
                            return;
                        }
                        callback.onLocalGetDataPointResult(mqttClient.getInstanceId(), requestId, 0, ((GetDataPointsTask) task).getDevice(), result);
                    }

                    @Override
                    public void onError(Task<List<XLinkCoreDataPoint>> task, Throwable error) {
                        XLog.d(TAG, "local get datapoint fail:" + device.getClientInfo() + " -> " + error);
                        if (callback == null || mqttClient == null) {
                            return;
                        }
                        int retCode = -100;
                        if (error instanceof XLinkCoreException) {
                            retCode = ((XLinkCoreException) error).retCode;
                        }
                        callback.onLocalGetDataPointResult(mqttClient.getInstanceId(), requestId, retCode, ((GetDataPointsTask) task).getDevice(), null);
                    }
                })
                .build();

        serialTaskQueue.submit(task);

        return requestId;
    }

    /**
     * Fetches a ticket locally with up to 3 retries. Both outcomes go to onLocalTicketResult: the
     * ticket bytes and a null error on success, or null bytes and the error on failure.
     */
    @Override
    public int getLocalTicket(int instanceId, final int requestId, final XLinkCoreDevice device) {
        if (!isInstanceValid(instanceId)) {
            return -1;
        }
        XLog.d(TAG, "start local get ticket :" + device.getDeviceId());
        // The retry hook below is empty, so retries are not reported. The listener hears only the
        // final success or the final error.
        final GetTicketTask task = GetTicketTask.newBuilder()
                .setDevice(device)
                .setMaxRetryCount(3)
                .setListener(new TaskListener<byte[]>() {
                    @Override
                    public void onStart(Task<byte[]> task) {
                    }

                    @Override
                    public void onRetry(Task<byte[]> task, byte[] bytes) {
                    }

                    @Override
                    public void onComplete(Task<byte[]> task, byte[] bytes) {
                        XLog.d(TAG, "local get ticket success:" + device.getClientInfo());
                        if (callback == null || mqttClient == null) {
                            return;
                        }
                        callback.onLocalTicketResult(mqttClient.getInstanceId(), device, requestId, bytes, null);
                    }

                    @Override
                    public void onError(Task<byte[]> task, Throwable error) {
                        XLog.d(TAG, "local get ticket fail:" + device.getClientInfo() + " -> " + error);
                        if (callback == null || mqttClient == null) {
                            return;
                        }
                        int retCode = -100;
                        if (error instanceof XLinkCoreException) {
                            retCode = ((XLinkCoreException) error).retCode;
                        }
                        callback.onLocalTicketResult(mqttClient.getInstanceId(), device, requestId, null, error);
                    }
                })
                .build();

        taskQueue.submit(task);
        return requestId;
    }

    /**
     * Starts a cloud connection to the host URL built in createClient. Connection progress arrives
     * later through onCloudConnectionStateChanged.
     */
    @Override
    public int loginCloud(int instanceId, int requestId, XLinkCoreCloudLoginOpt loginOpt) {
        if (!isInstanceValid(instanceId)) {
            return -1;
        }
        // The URL comes from the client that createClient built, so login has to follow
        // createClient.
        connectCloud(mqttClient.getHostUrl(), loginOpt);
        return requestId;
    }

    /**
     * Returns requestId whether or not a connection task existed. The success log line is written
     * in both cases.
     */
    @Override
    public int disconnectCloud(int instanceId, int requestId) {
        if (!isInstanceValid(instanceId)) {
            return -1;
        }
        if (cloudConnectionTask != null) {
            cloudConnectionTask.disconnect();
            cloudConnectionTask = null;
        }
        XLog.d(TAG, "cloud logout success:");
        return requestId;
    }

    /**
     * Delegates to the task's resetRetry. With no task the call does nothing and still returns
     * requestId.
     */
    @Override
    public int cancelCloudConnectionRetryWaiting(int instanceId, int requestId) {
        if (!isInstanceValid(instanceId)) {
            return -1;
        }
        if (cloudConnectionTask != null) {
            cloudConnectionTask.resetRetry();
        }
        XLog.d(TAG, "cancel cloud connection retry waiting success");
        return requestId;
    }

    /**
     * Subscribes to the device's cloud topics at QoS at-least-once, with no instance check.
     * Returns -2 for a device id of 0 or less and -3 while the cloud is not connected. Otherwise
     * it returns requestId and reports the outcome through onCloudDeviceSessionResult.
     */
    @Override
    public int openCloudSession(int instanceId, final int requestId, final XLinkCoreDevice device) {
        if (device.getDeviceId() <= 0) {
            return -2;
        }
        if (!isCloudConnected()) {
            return -3;
        }
        XLog.d(TAG, "start cloud open session: " + ByteUtil.bytesToHex(device.getMac()));
        // Topics are built by the local device manager for a one-element list. The array passed to
        // subscribe is sized to that topic list.
        List<String> devices = LocalDeviceManager.getInstance().buildDeviceTopics(Collections.singletonList(device));
        cloudConnectionTask.getMqttClient().subscribe(devices.toArray(new String[devices.size()]), MQTTQoS.AT_LEAST_ONCE, new MqttClient.SubscribeCallback() {
            @Override
            public void onSuccess() {
                // The device joins cloudDevices only after the subscribe succeeds, so
                // cloudCallback.onDataPoints ignores its data until then.
                cloudDevices.add(device);
                XLog.d(TAG, "cloud open session success:" + ByteUtil.bytesToHex(device.getMac()));
                if (callback != null && mqttClient != null) {
                    callback.onCloudDeviceSessionResult(mqttClient.getInstanceId(), requestId, XLinkCoreCloudSessionState.SESSION_STATE_OPEN, 0, device);
                } else {
                    XLog.w(TAG, "cloudOpenSession: mInjectedCallback is null");
                }
            }

            // Both outcomes pass 0 as the code, so only the session state tells success and
            // failure apart.
            @Override
            public void onFailure(Throwable throwable) {
                XLog.d(TAG, "cloud open session fail:" + throwable);
                if (callback != null && mqttClient != null) {
                    callback.onCloudDeviceSessionResult(mqttClient.getInstanceId(), requestId, XLinkCoreCloudSessionState.SESSION_STATE_OPEN_FAIL, 0, device);
                } else {
                    XLog.w(TAG, "cloudOpenSession: mInjectedCallback is null");
                }
            }
        });
        return requestId;
    }

    /**
     * Like openCloudSession, this has no instance check and returns -2 for a device id of 0 or
     * less. The removal and the close event happen before the connection check, so local
     * bookkeeping changes even when the unsubscribe is skipped.
     */
    @Override
    public int closeCloudSession(int instanceId, final int requestId, final XLinkCoreDevice device) {
        if (device.getDeviceId() <= 0) {
            return -2;
        }
        // List.remove(Object) uses equals and removes only the first matching entry. A device
        // added twice stays in the list once after one close.
        cloudDevices.remove(device);
        postDeviceEvent("cloud_session_closed", device);
        List<String> devices = LocalDeviceManager.getInstance().buildDeviceTopics(Collections.singletonList(device));
        // When the cloud is not connected, nothing is unsubscribed and no
        // onCloudDeviceSessionResult is sent.
        if (isCloudConnected()) {
            cloudConnectionTask.getMqttClient().unsubscribe(devices.toArray(new String[devices.size()]), new MqttClient.UnsubscribeCallback() {
                @Override
                public void onSuccess() {
                    XLog.d(TAG, "cloud close session success");
                    if (callback != null && mqttClient != null) {
                        callback.onCloudDeviceSessionResult(mqttClient.getInstanceId(), requestId, XLinkCoreCloudSessionState.SESSION_STATE_CLOSED, 0, device);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    XLog.d(TAG, "cloud close session fail:" + throwable);
                    if (callback != null && mqttClient != null) {
                        callback.onCloudDeviceSessionResult(mqttClient.getInstanceId(), requestId, XLinkCoreCloudSessionState.SESSION_STATE_CLOSE_FAIL, 0, device);
                    }
                }
            });
        }
        return requestId;
    }

    /**
     * Runs a SubscribeCombineTask. Its outcome goes to onCloudSubscribeResult: 0 and a null error
     * on success, or the error code and the error on failure. Returns the task, or null on an
     * instance mismatch.
     */
    @Override
    public Task subscribeDevice(int instanceId, final int requestId, final XLinkCoreDevice device) {
        if (!isInstanceValid(instanceId)) {
            return null;
        }
        XLog.d(TAG, "start cloud subscribe device ");

        final SubscribeCombineTask task = SubscribeCombineTask.newBuilder()
                .setDevice(device)
                .setDependenceTimeout(60 * 1000)
                .setListener(new TaskListener<XLinkCoreSubscribeResult>() {
                    @Override
                    public void onStart(Task<XLinkCoreSubscribeResult> task) {
                    }

                    @Override
                    public void onRetry(Task<XLinkCoreSubscribeResult> task, XLinkCoreSubscribeResult XLinkCoreSubscribeResult) {
                    }

                    @Override
                    public void onComplete(Task<XLinkCoreSubscribeResult> task, XLinkCoreSubscribeResult result) {
                        XLog.d(TAG, "subscribe device success:" + device.getClientInfo());
                        if (callback == null || mqttClient == null) {
                            return;
                        }
                        // The listener receives the device id rather than the device object. The
                        // error is null on success and the original throwable on failure.
                        callback.onCloudSubscribeResult(mqttClient.getInstanceId(), requestId, 0, device.getDeviceId(), null);
                    }

                    @Override
                    public void onError(Task<XLinkCoreSubscribeResult> task, Throwable error) {
                        XLog.d(TAG, "subscribe device fail:" + device.getClientInfo() + " -> " + error);
                        if (callback == null || mqttClient == null) {
                            return;
                        }
                        int retCode = -100;
                        if (error instanceof XLinkCoreException) {
                            retCode = ((XLinkCoreException) error).retCode;
                        }
                        callback.onCloudSubscribeResult(mqttClient.getInstanceId(), requestId, retCode, device.getDeviceId(), error);
                    }
                })
                .build();

        // The task is returned to the caller. The subscribe outcome still arrives only through
        // onCloudSubscribeResult.
        taskQueue.submit(task);

        return task;
    }

    /**
     * Sets data points through the cloud on the serial queue. On success onCloudSetDataPointResult
     * gets the task's result device; on failure it gets the device that was passed in.
     */
    @Override
    public int setCloudDataPoints(int instanceId, final int requestId, final XLinkCoreDevice device, List<XLinkCoreDataPoint> dataPoints) {
        if (!isInstanceValid(instanceId)) {
            return -1;
        }
        XLog.d(TAG, "start cloud set datapoint ");
        SetDataPointsTask task = SetDataPointsTask.newBuilder()
                .setDataPoints(dataPoints)
                .setDevice(device)
                .setListener(new TaskListener<XLinkCoreDevice>() {
                    @Override
                    public void onStart(Task<XLinkCoreDevice> task) {
                    }

                    @Override
                    public void onRetry(Task<XLinkCoreDevice> task, XLinkCoreDevice XLinkCoreDevice) {
                    }

                    @Override
                    public void onComplete(Task<XLinkCoreDevice> task, XLinkCoreDevice result) {
                        XLog.d(TAG, "cloud set datapoint success:" + device.getClientInfo());
                        if (callback == null || mqttClient == null) {
                            return;
                        }
                        // The result device from the task is passed here. The failure path below
                        // passes the original argument, since a failed task has no result.
                        callback.onCloudSetDataPointResult(mqttClient.getInstanceId(), result, requestId, 0);
                    }

                    @Override
                    public void onError(Task<XLinkCoreDevice> task, Throwable error) {
                        XLog.d(TAG, "cloud set datapoint fail:" + device.getClientInfo() + " -> " + error);
                        if (callback == null || mqttClient == null) {
                            return;
                        }
                        int retCode = -100;
                        if (error instanceof XLinkCoreException) {
                            retCode = ((XLinkCoreException) error).retCode;
                        }
                        callback.onCloudSetDataPointResult(mqttClient.getInstanceId(), device, requestId, retCode);
                    }
                }).build();

        serialTaskQueue.submit(task);

        return requestId;
    }


    /**
     * Reads data points from the cloud through a ProbeDataPointsTask on the serial queue.
     * onCloudGetDataPointResult gets the list with 0, or null with the error code.
     */
    @Override
    public int getCloudDataPoints(int instanceId, final int requestId, final XLinkCoreDevice device) {
        if (!isInstanceValid(instanceId)) {
            return -1;
        }
        XLog.d(TAG, "start cloud get datapoint ");
        final ProbeDataPointsTask task = ProbeDataPointsTask.newBuilder()
                .setDevice(device)
                .setListener(new TaskListener<List<XLinkCoreDataPoint>>() {
                    @Override
                    public void onStart(Task<List<XLinkCoreDataPoint>> task) {
                    }

                    @Override
                    public void onRetry(Task<List<XLinkCoreDataPoint>> task, List<XLinkCoreDataPoint> XLinkCoreDataPoints) {
                    }

                    @Override
                    public void onComplete(Task<List<XLinkCoreDataPoint>> task, List<XLinkCoreDataPoint> result) {
                        XLog.d(TAG, "cloud get datapoint success:" + device.getClientInfo());
                        if (callback == null || mqttClient == null) {
                            return;
                        }
                        callback.onCloudGetDataPointResult(mqttClient.getInstanceId(), device, requestId, 0, result);
                    }

                    @Override
                    public void onError(Task<List<XLinkCoreDataPoint>> task, Throwable error) {
                        XLog.d(TAG, "cloud get datapoint fail:" + device.getClientInfo() + " -> " + error);
                        if (callback == null || mqttClient == null) {
                            return;
                        }
                        int retCode = -100;
                        if (error instanceof XLinkCoreException) {
                            retCode = ((XLinkCoreException) error).retCode;
                        }
                        callback.onCloudGetDataPointResult(mqttClient.getInstanceId(), device, requestId, retCode, null);
                    }
                })
                .build();

        // Cloud reads share the serial queue with the cloud writes and the local data point tasks.
        serialTaskQueue.submit(task);

        return requestId;
    }

    /**
     * Fetches a ticket from the cloud on the default queue. onCloudTicketResult gets the bytes with
     * 0, or null with the error code.
     */
    @Override
    public int getCloudTicket(int instanceId, final int requestId, final XLinkCoreDevice device) {
        if (!isInstanceValid(instanceId)) {
            return -1;
        }
        XLog.d(TAG, "start cloud get ticket :" + device.getDeviceId());
        final CloudGetTicketTask task = CloudGetTicketTask.newBuilder()
                .setDevice(device)
                .setListener(new TaskListener<byte[]>() {
                    @Override
                    public void onStart(Task<byte[]> task) {

                    }

                    @Override
                    public void onRetry(Task<byte[]> task, byte[] bytes) {

                    }

                    @Override
                    public void onComplete(Task<byte[]> task, byte[] bytes) {
                        XLog.d(TAG, "cloud get ticket success:" + device.getClientInfo());
                        if (callback == null || mqttClient == null) {
                            return;
                        }
                        callback.onCloudTicketResult(mqttClient.getInstanceId(), device, requestId, 0, bytes);
                    }

                    @Override
                    public void onError(Task<byte[]> task, Throwable error) {
                        XLog.d(TAG, "cloud get ticket fail:" + device.getClientInfo() + " -> " + error);
                        if (callback == null || mqttClient == null) {
                            return;
                        }
                        int retCode = -100;
                        if (error instanceof XLinkCoreException) {
                            retCode = ((XLinkCoreException) error).retCode;
                        }
                        // Unlike the local ticket result, which carries the error object, this
                        // passes only the numeric code, with null bytes.
                        callback.onCloudTicketResult(mqttClient.getInstanceId(), device, requestId, retCode, null);
                    }
                })
                .build();

        taskQueue.submit(task);
        return requestId;
    }

    /**
     * Posts on the shared SimpleEventBus under a string key with the device as payload. The only
     * keys used here are local_session_closed and cloud_session_closed.
     */
    private void postDeviceEvent(String event, XLinkCoreDevice device) {
        SimpleEventBus.getInstance().post(event, device);
    }

    private String buildHostUrl(boolean enableTls, String host, int port) {
        return (enableTls ? "ssl://" : "tcp://") + host + ":" + port;
    }

    /**
     * Builds and submits a new CloudConnectTask from the login options. It subscribes at QoS
     * at-least-once to two topics: the one ProtocolConstant.buildAppTopic builds from the user id,
     * and $e. The task reports state changes through the connection listener, which also updates
     * cloudConnected, and hands each received publish to cloudMessageDispatcher.
     */
    private void connectCloud(String hostUrl, XLinkCoreCloudLoginOpt loginOpt) {
        int userId = loginOpt.getUserId();
        String auth = loginOpt.getAuth();
        String token = loginOpt.getToken();
        boolean enableHttpTunnel = loginOpt.isEnableHTTPTunnel();
        SSLFactoryProviderable sslProvider = loginOpt.getSSLFactoryProvider();

        List<String> topicList = new ArrayList<>();
        topicList.add(ProtocolConstant.buildAppTopic("$d/{app_id}", userId));
        topicList.add("$e");

        XLog.d(TAG, "start cloud connection:" + hostUrl);

        // These fields are set before the task even exists, so getUserId reflects the latest login
        // attempt whether or not it ever connects.
        this.userId = userId;
        this.authToken = auth;
        String res = XLinkCoreSDK.getInstance().getAuthResource();
        String id = null;
        // A non-empty auth resource from XLinkCoreSDK is inserted through the format's first
        // argument, so a resource r1 gives the fixed prefix followed by RES:r1;. A null or empty
        // resource falls back to the plain id that createClient also uses.
        if (res != null && res.length() > 0) {
            id = String.format("X:APP;A:4;V:1;RES:%1$s;", res);
        } else {
            id = "X:APP;A:4;V:1;";
        }

        cloudConnectionTask = CloudConnectTask.newBuilder()
                .setToken(token)
                .setHostUrl(hostUrl)
                .setUserId(userId)
                .setAuth(auth)
                .setClientId(id)
                .setEnableHttpTunnel(enableHttpTunnel)
                .setSSLFactoryProvider(sslProvider)
                .setTopics(topicList.toArray(new String[topicList.size()]), MQTTQoS.AT_LEAST_ONCE)
                .setConnectionListener(new CloudConnectTask.ConnectionListener() {
                    @Override
                    public void onConnected(CloudConnectTask t, int reason) {
                        XLog.d(TAG, "XLinkCoreCloudConnectionTask connected");
                        // The flag changes before the listener guard, so openCloudSession and
                        // closeCloudSession see the current state even when nothing is reported.
                        cloudConnected = true;
                        if (callback == null || mqttClient == null) {
                            return;
                        }
                        callback.onCloudConnectionStateChanged(mqttClient.getInstanceId(), XLinkCoreCloudConnectionState.CLOUD_STATE_CONNECT, reason);
                    }

                    @Override
                    public void onConnecting(CloudConnectTask t, int reason) {
                        XLog.d(TAG, "XLinkCoreCloudConnectionTask connecting");
                        cloudConnected = false;
                        if (callback == null || mqttClient == null) {
                            return;
                        }
                        callback.onCloudConnectionStateChanged(mqttClient.getInstanceId(), XLinkCoreCloudConnectionState.CLOUD_STATE_CONNECTING, reason);
                    }

                    @Override
                    public void onDisconnected(CloudConnectTask t, int reason) {
                        XLog.d(TAG, "XLinkCoreCloudConnectionTask disconnected");
                        cloudConnected = false;
                        if (callback == null || mqttClient == null) {
                            return;
                        }
                        callback.onCloudConnectionStateChanged(mqttClient.getInstanceId(), XLinkCoreCloudConnectionState.CLOUD_STATE_DISCONNECT, reason);
                    }
                })
                .setMessageCallback(new CloudConnectTask.MessageCallback() {
                    @Override
                    public void onMessage(int messageId, String topic, byte[] messageHexBytes) {
                        XLog.d(TAG, "onRecvPublish: " + messageId + " topic: " + topic);
                        // The message id, topic and bytes are passed on as received. The
                        // dispatcher can check local data through cloudCallback.isCached.
                        cloudMessageDispatcher.dispatchMessage(messageId, topic, messageHexBytes);
                    }
                })
                .setListener(new TaskListener<Integer>() {
                    // This listener only logs. Connection state reaches the app through the
                    // connection listener above, not through onComplete or onError.
                    @Override
                    public void onStart(Task<Integer> t) {
                    }

                    @Override
                    public void onRetry(Task<Integer> t, Integer reason) {
                    }

                    @Override
                    public void onComplete(Task<Integer> t, Integer reason) {
                        XLog.d(TAG, "XLinkCoreCloudConnectionTask onComplete() called with: result = [" + reason + "]");
                    }

                    @Override
                    public void onError(Task<Integer> t, Throwable error) {
                        XLog.d(TAG, "XLinkCoreCloudConnectionTask onError() called with: error = [" + error + "]");
                    }
                }).build();

        // Runs on the default queue, alongside the device info, pairing, session, ticket and
        // subscribe tasks.
        taskQueue.submit(cloudConnectionTask);
    }

    /**
     * Compares against the id set by the latest createClient. No other record of valid ids exists,
     * so only that client's id passes.
     */
    private boolean isInstanceValid(int instanceId) {
        return mqttClient.getInstanceId() == instanceId;
    }

    public XLinkCoreXLinkMQTTClient getMqttClient() {
        return mqttClient;
    }

    /**
     * Returns the current connect task. It is null before any login and after disconnectCloud or
     * deinitialize.
     */
    public CloudConnectTask getCloudTask() {
        return cloudConnectionTask;
    }

    public boolean isCloudConnected() {
        return cloudConnected;
    }

    /**
     * Returns the user id from the most recent connectCloud, or 0 before any login, since the
     * field is an int that no other code sets.
     */
    public int getUserId() {
        return userId;
    }
}
