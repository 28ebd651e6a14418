/*
 * Process-wide entry point that keeps one lazily created instance holding the config, an
 * initialized flag and a started flag. The lifecycle order is init(config) once, then start(),
 * then stop(), and finally deinit(); start throws unless init has finished, and deinit calls stop
 * itself. init pushes config values into logging, task, API and core settings, and registers
 * error-code interceptors and the protocol delegate. start brings up the managers, the REST
 * client, two named task queues, listeners and an optional crash handler, and reconnects the cloud
 * if an auth string is already present. Most other public calls silently return while the SDK is
 * not started.
 */
package cn.aldevia.sdk.v5.module.main;

import cn.aldevia.restful.Logger;
import cn.aldevia.restful.XLinkApiConfig;
import cn.aldevia.restful.XLinkAuthProvider;
import cn.aldevia.restful.XLinkPluginAuthProvider;
import cn.aldevia.restful.XLinkRestful;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.common.crash.CrashHandler;
import cn.aldevia.sdk.common.crash.CrashInfoProviderable;
import cn.aldevia.sdk.common.handler.XLinkHandlerHelper;
import cn.aldevia.sdk.common.http.HttpConfig;
import cn.aldevia.sdk.core.XLinkCoreConfig;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.error.ErrorCodeInterceptor;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.protocol.ProtocolManager;
import cn.aldevia.sdk.core.protocol.ProtocolProvider;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskConfig;
import cn.aldevia.sdk.task.TaskLogger;
import cn.aldevia.sdk.task.TaskQueue;
import cn.aldevia.sdk.task.TaskQueueManager;
import cn.aldevia.sdk.task.exector.SerialTaskExecutor;
import cn.aldevia.sdk.v5.manager.XLinkCloudConnectionManager;
import cn.aldevia.sdk.v5.manager.XLinkDataPointManager;
import cn.aldevia.sdk.v5.manager.XLinkDeviceManager;
import cn.aldevia.sdk.v5.manager.XLinkUser;
import cn.aldevia.sdk.v5.manager.XLinkUserManager;
import cn.aldevia.sdk.v5.model.XDevice;

import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * XLink SDK入口，提供SDK{@link #init(XLinkConfig) 初始化}、{@link #start() 启动}、{@link #stop() 停止}
 * 以及设备的{@link #connectLocal(XDevice) 连接}、{@link #disconnectLocal(XDevice) 断开}、{@link #connectCloud() 连接云}、
 * 状态{@link #isStarted() 查询}等功能。
 */
public class XLinkSDK {
    private static final String TAG = "XLinkSDK";
    /**
     * Set only as the last step of init and cleared by deinit; start and checkInitialized depend
     * on it.
     */
    private boolean mInitialized = false;
    /**
     * True between a successful start and stop; the device, task and cloud calls below check it
     * and do nothing while it is false.
     */
    private boolean mStarted = false;
    /**
     * Null before init and after deinit, which is why getConfig is nullable.
     */
    private XLinkConfig mXLinkConfig;

    private XLinkSDK(){
    }

    /**
     * LazyHolder creates the instance on first use, and the JVM's class initialization makes that
     * creation happen once even across threads.
     */
    private static XLinkSDK getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Nullable
    public static XLinkConfig getConfig() {
        return getInstance().mXLinkConfig;
    }

    /**
     * Synchronized on the class, like the other lifecycle methods. The already-initialized check
     * comes before the null check, so a second call is only logged, even with a different or null
     * config.
     */
    public static synchronized void init(XLinkConfig config) {
        if (getInstance().mInitialized) {
            XLog.e(TAG, "XLinkSDK should be initialized just once");
            return;
        }
        if (config == null) {
            throw new IllegalArgumentException("XLinkConfig has not been set");
        }
        getInstance().mXLinkConfig = config;
        // Logging is set up first so the steps that follow can log.
        XLog.init(config.getLogConfig());
        initAllConfigs(config);

        for (ErrorCodeInterceptor interceptor : config.getInterpcetorProvider().getErrorCodeInterceptors()) {
            XLinkErrorCodeHelper.registerErrorCodeInterceptor(interceptor);
        }

        // The provider chosen here becomes the ProtocolManager delegate until deinit clears it.
        ProtocolProvider protocolProvider = config.getInterpcetorProvider().getProtocolProcessor();
        ProtocolManager.getInstance().setDelegate(protocolProvider);
        HttpConfig.setDefaultConfig(config.getHttpConfig());

        TaskLogger.setLoggerImpl(new TaskLoggerImpl());
        Logger.setLoggerImpl(new RestfulLoggerImpl());
        GatewayLogger.setLogLevel(config.isEnableGatewayDebug() ? 1 : 3);

        // Set only after every step succeeds; if any step throws, the flag stays false and init
        // can be called again.
        getInstance().mInitialized = true;
    }

    /**
     * stop runs first, while the config is still set, so stop can read it for the crash-handler
     * and listener teardown.
     */
    public static synchronized void deinit() {
        stop();
        HttpConfig.setDefaultConfig(null);
        XLinkCoreSDK.getInstance().deinit();
        ProtocolManager.getInstance().clearDelegate();
        TaskLogger.setLoggerImpl(null);
        getInstance().mXLinkConfig = null;
        getInstance().mInitialized = false;
        XLog.d(TAG, "XLinkSDK deinit! " + getVersion());
        // The last log line is written before the logger is stopped and deinitialized.
        XLog.stopLog();
        XLog.deinit();
    }

    public static synchronized void start() {
        // Throws IllegalStateException when init has not completed.
        getInstance().checkInitialized();
        if (getInstance().mStarted) {
            XLog.d(TAG, "XLinkSDK has been started,ignore this");
            return;
        }
        if (getConfig() == null) {
            XLog.d(TAG, "XLinkSDK has no config so SDK can't start");
            return;
        }
        // Logging starts before the first start message is written.
        XLog.startLog();
        XLog.d(TAG, "XLinkSDK starting... with version: " + getVersion());
        XLinkConfig config = getConfig();
        // initManager must run before initRestful because it initializes the user manager and sets
        // the user, and that manager is then passed as both the auth provider and the plugin auth
        // provider.
        getInstance().initManager(config);
        XLinkUserManager userManager = XLinkUserManager.getInstance();
        getInstance().initRestful(config, userManager, userManager);
        // Creates the queue that startTask submits to, so tasks can be accepted once start
        // returns.
        getInstance().initInnerQueue();
        getInstance().initListeners(config);

        // The handler is installed only when crash dumping is enabled; stop removes it under the
        // same condition.
        if (config.isAutoDumpCrash()) {
            CrashInfoProviderable provider = config.getCrashInfoProviderable();
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(provider));
        }
        // Must be set before the reconnect below, because disconnectCloud and connectCloud return
        // early while the SDK is not started.
        getInstance().mStarted = true;
        // An auth string present at this point comes from earlier state. If the config asks for
        // it, any existing cloud link is dropped and a new one is made with checkTokenOnly set to
        // true.
        if (!StringUtil.isEmpty(userManager.getAuthString())) {
            XLog.d(TAG, "load previous accessToken");
            if (config.isConnectCloudAfterAuthorizationFinished()) {
                disconnectCloud();
                getInstance().connectCloud(true);
            }
        }
        XLog.d(TAG, "XLinkSDK start! " + XLinkSDK.getVersion());
    }

    /**
     * Does nothing unless started. Teardown runs roughly in reverse of start: crash handler, cloud
     * link, listeners, managers, queues, then the REST client.
     */
    public static synchronized void stop() {
        if (!getInstance().mStarted) {
            XLog.d(TAG, "sdk has not started and needn't stop sdk");
            return;
        }
        XLog.d(TAG, "try stop SDK: " + getVersion());
        XLinkConfig config = getConfig();

        if (config != null && config.isAutoDumpCrash()) {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }

        // Must run before mStarted is cleared, since disconnectCloud returns early once the SDK is
        // not started.
        disconnectCloud();
        getInstance().deinitListeners(config);
        getInstance().deinitManager();
        getInstance().deinitInnerQueue();
        getInstance().deinitRestful();
        getInstance().mStarted = false;
        XLog.d(TAG, "XLinkSDK stopped! " + XLinkSDK.getVersion());
    }

    /**
     * 登出并停止SDK
     */
    public static void logoutAndStop() {
        // Logout runs even when the SDK is not started; stop then returns early in that case.
        XLinkUserManager.getInstance().logout();
        stop();
    }

    public static boolean isStarted() {
        return getInstance().mStarted;
    }

    public static boolean isInitialized() {
        return getInstance().mInitialized;
    }

    public static void connectLocal(XDevice device) {
        if (!getInstance().mStarted) {
            return;
        }
        if (device == null) {
            return;
        }
        // The device's existing flag is kept so local is added on top of it; for example, 2
        // becomes 3, and 1 stays 1.
        int flag = XLinkDeviceManager.getInstance().getDeviceConnectionFlag(device.getDeviceTag());
        // 在已有连接标志上加上本地连接标志
        flag = flag | 1;
        XLinkDeviceManager.getInstance().connectDevice(device, flag);
    }

    public static void disconnectLocal(XDevice device) {
        if (!getInstance().mStarted) {
            return;
        }
        if (device == null) {
            return;
        }
        XLinkDeviceManager.getInstance().disconnectDeviceLocal(device.getDeviceTag());
    }

    public static void startTask(Task task) {
        if (!getInstance().mStarted) {
            return;
        }
        if(null != task) {
            // The queue name must match the one registered in initInnerQueue; before start there
            // is no such queue, hence the started check.
            TaskQueueManager.getInstance().submitTask("QUEUE_INNER_TASK_QUEUE", task);
        }else {
            XLog.e(TAG, "illegalArgument startTask with a null task");
        }
    }

    public static void stopTask(Task task) {
        if (!getInstance().mStarted) {
            return;
        }
        if(null != task) {
            // Cancels the task object directly; the queue it was submitted to is not involved.
            task.cancel();
        }
    }

    public static void connectCloud() {
        if (!getInstance().mStarted) {
            return;
        }
        // A public call connects with checkTokenOnly false, unlike the reconnect in start, which
        // passes true.
        getInstance().connectCloud(false);
    }

    public static void disconnectCloud() {
        if (!getInstance().mStarted) {
            return;
        }
        XLinkCloudConnectionManager.getInstance().disconnect();
    }

    @Nullable
    public static XLinkUser getUser() {
        // Not gated on the started flag, so this can be called before start or after stop.
        return XLinkUserManager.getInstance().getUser();
    }

    public static XLinkDeviceManager getDeviceManager() {
        return XLinkDeviceManager.getInstance();
    }

    public static XLinkUserManager getUserManager() {
        return XLinkUserManager.getInstance();
    }

    public static XLinkDataPointManager getDataPointManager() {
        return XLinkDataPointManager.getInstance();
    }

    @Deprecated
    public static void debugGateway(boolean debug) {
        XLinkCoreConfig.getInstance().setDebugMode(debug);
    }

    @Deprecated
    public static void debugMQTT(boolean debug) {
        XLinkCoreConfig.getInstance().setAutoConnect(debug);
    }

    public static void debugEncryption(boolean debug) {
        XLinkCoreSDK.debugEncryption(debug);
    }

    public static String getVersion() {
        // Fixed string used in the lifecycle log messages.
        return "JFULL.6.2.3.7";
    }

    /**
     * Copies config values into the default task and API configs and the XLinkCoreConfig
     * singleton. It runs during init, not start, so these settings are in place before anything
     * starts.
     */
    private static void initAllConfigs(@NotNull XLinkConfig config) {
        TaskConfig taskConfig = TaskConfig.defaultConfig();
        XLinkApiConfig apiConfig = XLinkApiConfig.defaultConfig();

        taskConfig.setTaskTimeout(config.getTaskTimeout());
        taskConfig.setTaskDependenceTimeout(config.getTaskDependenceTimeout());
        taskConfig.setTaskExecutor(config.getTaskExecutor());

        apiConfig.setServerUrl(config.getApiServerUrl());
        apiConfig.setServerPort(config.getApiServerPort());
        apiConfig.setPluginIds(config.getPluginIdMap());

        XLinkCoreConfig.getInstance().setSslEnabled(config.isNotifyAllUpdateEvent()).setAutoConnect(config.isEnableMqttDebug()).setDebugMode(
                        config.isEnableGatewayDebug()).setLocalEnabled(config.isEnableSSL()).setSslFactoryProvider(config.getSSLFactoryProviderable()).setLogEnabled(
                        config.isEnableHttpTunnel()).setResourceId(config.getAuthResource()).setUsername(
                        config.getSSLTrustStoreFileName()).setPassword(config.getSSLTrustStroePassword()).setHost(
                        config.getServerAddress()).setPort(config.getServerPort()).setLocalRequestTimeout(
                        config.getLocalTaskTimeout()).setCloudRequestTimeout(config.getCloudTaskTimeout());
    }

    private XLinkSDK initListeners(@NotNull XLinkConfig config) {
        XLinkDeviceManager.getInstance().addDeviceStateListener(config.getDeviceStateListener());
        XLinkDataPointManager.getInstance().setDataListener(config.getDataListener());
        XLinkCloudConnectionManager.getInstance().addCloudListener(config.getXLinkCloudListener());
        return this;
    }

    /**
     * The user manager is set up before the core SDK starts; the device and data point managers
     * are bound to the main looperable from XLinkHandlerHelper.
     */
    private XLinkSDK initManager(@NotNull XLinkConfig config) {
        XLinkUserManager userManager = XLinkUserManager.getInstance();
        userManager.init();
        userManager.setUserManagerListener(config.getUserListener());
        userManager.setUser(config.getXLinkUser());
        XLinkCoreSDK.getInstance().init();
        XLinkCoreSDK.getInstance().start();
        Logger.setLoggerImpl(new RestfulLoggerImpl());
        XLinkDeviceManager.getInstance().init(XLinkHandlerHelper.getInstance().getMainLooperable());
        XLinkDataPointManager.getInstance().init(XLinkHandlerHelper.getInstance().getMainLooperable());
        XLinkCloudConnectionManager.getInstance().init();
        return this;
    }

    private XLinkSDK initRestful(@NotNull XLinkConfig config, @NotNull XLinkAuthProvider authProvider, @NotNull XLinkPluginAuthProvider pluginAuthProvider) {
        // Initializes XLinkRestful only if it is not already initialized, so an existing REST
        // client keeps its settings; deinitRestful uses the same check.
        if (!XLinkRestful.isInitialized()) {
            XLinkRestful.init(config.getXLinkApiConfig().getServerHost(), authProvider, pluginAuthProvider, config.getNeworkClientProcessor(), config.isDebug());
        }
        return this;
    }

    private XLinkSDK initInnerQueue() {
        TaskQueue queue = TaskQueueManager.getInstance().createTaskQueueWithDefaultConfig();
        TaskQueueManager.getInstance().start("QUEUE_INNER_TASK_QUEUE", queue);
        // The second queue uses a SerialTaskExecutor, so tasks submitted under its name run one
        // after another.
        TaskQueue serialQueue = new TaskQueue(new SerialTaskExecutor(), false);
        TaskQueueManager.getInstance().start("QUEUE_INNER_SERIAL_TASK_QUEUE", serialQueue);
        return this;
    }

    /**
     * The config may be null here, so removing the device state listener is skipped in that case;
     * the data listener is cleared regardless.
     */
    private XLinkSDK deinitListeners(@Nullable XLinkConfig config) {
        if (config != null) {
            XLinkDeviceManager.getInstance().removeDeviceStateListener(config.getDeviceStateListener());
        }
        XLinkDataPointManager.getInstance().setDataListener(null);
        return this;
    }

    /**
     * Shuts down the managers that initManager set up, in reverse order, and stops the core SDK
     * last.
     */
    private XLinkSDK deinitManager() {
        XLinkCloudConnectionManager.getInstance().deinit();
        XLinkDataPointManager.getInstance().deinit();
        XLinkDeviceManager.getInstance().deinit();
        XLinkCoreSDK.getInstance().stop();
        return this;
    }

    private XLinkSDK deinitRestful() {
        if (XLinkRestful.isInitialized()) {
            XLinkRestful.deinit();
        }
        return this;
    }

    private XLinkSDK deinitInnerQueue() {
        // Stops every queue that TaskQueueManager holds, not only the two created in
        // initInnerQueue.
        TaskQueueManager.getInstance().stopAll(false);
        return this;
    }

    /**
     * Requires a started SDK and a non-empty auth string; without an auth string it logs an error
     * and does not try to connect.
     */
    private void connectCloud(boolean checkTokenOnly) {
        if (!getInstance().mStarted) {
            return;
        }
        if (StringUtil.isEmpty(XLinkUserManager.getInstance().getAuthString())) {
            XLog.e(TAG, "startCloudConnection: authorize is null");
            return;
        }
        XLinkCloudConnectionManager.getInstance().connectCloud(checkTokenOnly);
    }

    private void checkInitialized() {
        if (!getInstance().mInitialized) {
            throw new IllegalStateException("XLinkSDK has not been initialized");
        }
    }

    private static class LazyHolder {
        private static final XLinkSDK INSTANCE = new XLinkSDK();
    }
}
