/*
 * Manages the app's link to the cloud MQTT client through a singleton that is built on first use.
 * connectCloud can first run an access-token check task and retries that check every 3 s on
 * ordinary failures; after that, innerConnect registers this class's state and data listeners on
 * CloudMQTTClientManager and starts a connection. State changes come back through
 * CMCloudStateListenerImpl into notifyConnectionStateChanged, which feeds both the registered
 * XLinkCloudListeners and a long-lived CloudStateNotifyTask. Events and data points go through an
 * XLinkCloudDataDispatcher. LoginParamsHolder keeps the login state that connectCloud, disconnect,
 * deinit and the check callbacks share.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.restful.api.app.UserApi;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.common.handler.XLinkHandlerHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.mqtt.CloudEventListener;
import cn.aldevia.sdk.core.java.mqtt.CloudMQTTClientManager;
import cn.aldevia.sdk.core.java.mqtt.CloudStateListener;
import cn.aldevia.sdk.core.model.XLinkCoreEventNotify;
import cn.aldevia.sdk.core.model.XLinkCoreSysEvent;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListenerAdapter;
import cn.aldevia.sdk.v5.listener.XLinkCloudListener;
import cn.aldevia.sdk.v5.model.EventNotify;
import cn.aldevia.sdk.v5.module.http.XLinkCheckAccessTokenTask;
import cn.aldevia.sdk.v5.module.main.XLinkSDK;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class XLinkCloudConnectionManager {
    private static final String TAG = "XLinkCloudConnectionManager";

    /**
     * Passed to the token check as its dependence timeout: 1000 * 15 = 15000 ms.
     */
    public static final int TIMEOUT_CHECK_TOKEN_EXPIRED = 1000 * 15;

    private final LoginParamsHolder mParamsHolder = new LoginParamsHolder();

    /**
     * A copy-on-write set, so a listener may be added or removed while a notification loop is
     * iterating over it.
     */
    private final Set<XLinkCloudListener> mCloudListeners = new CopyOnWriteArraySet<>();

    private final CMCloudEventListenerImpl mCMEventListenerImpl = new CMCloudEventListenerImpl();

    private final CloudStateListener mCMStateListenerImpl = new CMCloudStateListenerImpl();

    /**
     * Hands the connection states to the tasks waiting for the cloud; runs from the first connect
     * until deinit.
     */
    private CloudStateNotifyTask mStateNotifyTask;

    public static XLinkCloudConnectionManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Only detaches this class's listeners, cancels any check and resets the retry count; the
     * token and the state notify task stay until deinit.
     */
    public synchronized void disconnect() {
        XLog.d(TAG, "disconnect cloud connection");
        // Cleared first, so a token-check failure already in flight sees enabled false and does
        // not call connectCloud again.
        mParamsHolder.enabled = false;
        mParamsHolder.cancelCheckTask();
        CloudMQTTClientManager.getInstance().removeStateListener(mCMStateListenerImpl);
        CloudMQTTClientManager.getInstance().removeDataListener(mCMEventListenerImpl);
        CloudMQTTClientManager.getInstance().resetRetryCount();
    }

    /**
     * 获取云端连接的RTT
     *
     * @return RTT
     */
    public int getCloudRTT() {
        return CloudMQTTClientManager.getInstance().getRTT();
    }

    /**
     * 立马重新连接到云端
     */
    public void retryCloudConnectionImmediately() {
        CloudMQTTClientManager.getInstance().connectNow();
    }

    /**
     * True while a reconnection to the cloud waits out its retry interval.
     */
    public boolean isConnectionTaskScheduled() {
        return CloudMQTTClientManager.getInstance().isRetryScheduled();
    }

    /**
     * 查询是否成功连接到云端。
     *
     * @return 如果成功连接到云端,返回true,否则返回false。
     */
    public boolean isCloudConnected() {
        return CloudMQTTClientManager.getInstance().isConnected();
    }

    public CloudConnectionState getConnectionState() {
        return CloudMQTTClientManager.getInstance().getState();
    }

    public void addCloudListener(XLinkCloudListener listener) {
        // Null is ignored, and a listener already present is not added twice.
        if (listener != null) {
            if (!mCloudListeners.contains(listener)) {
                mCloudListeners.add(listener);
            }
        }
    }

    public void removeCloudListener(XLinkCloudListener listener) {
        if (listener != null) {
            if (mCloudListeners.contains(listener)) {
                mCloudListeners.remove(listener);
            }
        }

    }

    /**
     * Registers no listeners; connectCloud does that through innerConnect.
     */
    public void init() {
        CloudMQTTClientManager.getInstance().startIfIdle();
    }

    public void deinit() {
        // Nulling the field lets the next innerConnect create a fresh notify task; the client
        // manager is reset before listeners and login params are cleared.
        if (mStateNotifyTask != null) {
            mStateNotifyTask.cancel();
            mStateNotifyTask = null;
        }
        CloudMQTTClientManager.getInstance().reset();
        mCloudListeners.clear();
        mParamsHolder.cancelCheckTask();
        mParamsHolder.reset();
    }

    /**
     * 连接到物联网云端。本方法是一个异步接口。当连接状态变化时,
     * {@link XLinkCloudListener#onCloudStateChanged(CloudConnectionState)}
     * 会被SDK内部自动回调。
     * note：为true时在连接前会校验Token的有效性，校验失败后会重新校验。
     * @param restoreIfTokenInvalid true:连接前校验Token，失败后重新校验Token的有效性
     */
    public synchronized void connectCloud(final boolean restoreIfTokenInvalid) {
        // Requires a uid above 0 and a non-empty auth string and access token; otherwise it
        // returns without touching any running check.
        if (isInvalidUserInfo()) {
            XLog.e(TAG, "user info is invalid before CM connection checking");
            return;
        }

        if (restoreIfTokenInvalid) {
            // A running check for the same token turns this call into a no-op, so repeated connect
            // requests do not start parallel checks; a check for an older token is cancelled and
            // replaced.
            if (mParamsHolder.checkTask != null && mParamsHolder.checkTask.getState() == Task.State.RUNNING) {
                String curToken = XLinkUserManager.getInstance().getAccessToken();
                if (StringUtil.equals(mParamsHolder.accessToken, curToken)) {
                    XLog.d(TAG, "token is the same and be checking..., token: " + curToken);
                    return;
                }

                //如果任务已有，但是token与本次的不一样，则需要取消任务并且释放
                mParamsHolder.cancelCheckTask();
                mParamsHolder.accessToken = null;
            }

            // 参数更新
            XLog.d(TAG, "begin a new token checking...");
            // On this branch checkToken is always true, which is what lets the failure handler
            // keep retrying.
            mParamsHolder.checkToken = restoreIfTokenInvalid;
            mParamsHolder.enabled = true;
            mParamsHolder.accessToken = XLinkUserManager.getInstance().getAccessToken();

            // 新任务创建
            mParamsHolder.checkTask = XLinkCheckAccessTokenTask.newBuilder()
                    .setDependenceTimeout(TIMEOUT_CHECK_TOKEN_EXPIRED)
                    .setListener(new TaskListenerAdapter<UserApi.UserInfoResponse>() {
                        @Override
                        public void onError(Task<UserApi.UserInfoResponse> task, Throwable throwable) {
                            XLog.d(TAG, "checking token onError: " + throwable.toString());
                            // Failure has three outcomes: the token has changed, so connect again
                            // with the new one; the token expired or could not be refreshed, so
                            // ask for reauthorization and stop; anything else, retry after a
                            // pause.
                            boolean needRetry = true;
                            String curAccessToken = XLinkUserManager.getInstance().getAccessToken();
                            int errorCode = XLinkErrorCodeHelper.getErrorCodeFromException(throwable);
                            // Example: the check started with token A, and the user signed in
                            // again so the token is now B; the error for A then leads to
                            // connectCloud with B instead of a retry.
                            if (!StringUtil.equals(mParamsHolder.accessToken, curAccessToken)) {
                                XLog.d(TAG, "token for CM cloud login is invalid but new token is different");
                                // If the connection was disabled meanwhile, needRetry stays true,
                                // but the retry below re-checks enabled before reconnecting.
                                if (mParamsHolder.enabled) {
                                    XLinkCloudConnectionManager.getInstance()
                                            .connectCloud(mParamsHolder.checkToken);
                                    needRetry = false;
                                }
                            } else if (errorCode == XLinkErrorCodes.ERROR_API_ACCESS_TOKEN_EXPIRED
                                    || errorCode == XLinkErrorCodes.ERROR_API_REFRESH_TOKEN_ERROR) {
                                XLog.e(TAG, "token expired");
                                XLog.e(TAG, "user need to reauthorization: ");
                                XLinkUserManager.getInstance().onReauthorization();
                                needRetry = false;
                            }
                            // The field is cleared only if it still points at this task, so a
                            // newer check started in the meantime is not lost.
                            synchronized (XLinkCloudConnectionManager.this) {
                                if (mParamsHolder.checkTask == task) {
                                    mParamsHolder.checkTask = null;
                                }
                            }

                            if (needRetry && mParamsHolder.checkToken) {
                                XLog.d(TAG, "retry checking token");
                                try {
                                    // 15000 / 5 = 3000 ms pause, taken on the thread that runs
                                    // this callback.
                                    Thread.sleep(15000 / 5);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // enabled is read under the lock after the pause, so a disconnect
                                // during the sleep stops the retry.
                                synchronized (XLinkCloudConnectionManager.this) {
                                    if (mParamsHolder.enabled) {
                                        XLinkCloudConnectionManager.getInstance().connectCloud(true);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onComplete(Task<UserApi.UserInfoResponse> task, UserApi.UserInfoResponse userInfoResponse) {
                            XLog.d(TAG, "token is valid, now connect cloud");
                            // innerConnect runs here without holding this object's lock, unlike
                            // the no-check branch below, which runs inside the synchronized
                            // connectCloud.
                            innerConnect();
                            synchronized (XLinkCloudConnectionManager.this) {
                                if (mParamsHolder.checkTask == task) {
                                    mParamsHolder.checkTask = null;
                                }
                            }
                        }
                    })
                    .build();
            XLinkSDK.startTask(mParamsHolder.checkTask);

        } else {
            // Without a check, any pending check is cancelled and the connection starts at once
            // with the current token.
            mParamsHolder.cancelCheckTask();

            mParamsHolder.checkToken = restoreIfTokenInvalid;
            mParamsHolder.enabled = true;
            mParamsHolder.accessToken = XLinkUserManager.getInstance().getAccessToken();
            innerConnect();
        }
    }

    /**
     * The notify task is created only once and kept until deinit; the listeners are added again
     * and the connection is reset and restarted on every call, and the return value is always 0.
     */
    private int innerConnect() {
        if (mStateNotifyTask == null) {
            mStateNotifyTask = new CloudStateNotifyTask();
            XLinkSDK.startTask(mStateNotifyTask);
        }
        CloudMQTTClientManager.getInstance().addStateListener(mCMStateListenerImpl);
        CloudMQTTClientManager.getInstance().addDataListener(mCMEventListenerImpl);
        CloudMQTTClientManager.getInstance().resetAndConnect();

        return 0;
    }


    /**
     * Example: a uid of 0, or an empty auth string or access token, makes this return true.
     */
    private boolean isInvalidUserInfo() {
        int uid = XLinkUserManager.getInstance().getUid();
        String authString = XLinkUserManager.getInstance().getAuthString();
        String accessToken = XLinkUserManager.getInstance().getAccessToken();
        return uid <= 0 || StringUtil.isEmpty(authString) || StringUtil.isEmpty(accessToken);
    }

    /**
     * Reached from XLinkCloudDataDispatcher's handler after a core notify is converted to an
     * EventNotify.
     */
    void handleEventNotify(EventNotify notify) {
        for (XLinkCloudListener listener : mCloudListeners) {
            listener.onEventNotify(notify);
        }
    }

    private void notifyConnectionStateChanged(CloudConnectionState state, int cause) {
        // Copied into a local so that deinit nulling the field between the check and the call
        // cannot reach notifyState with null.
        CloudStateNotifyTask notifyTask = mStateNotifyTask;
        if (notifyTask != null) {
            // The dependence task is told before the app listeners.
            notifyTask.notifyState(state);
        }
        synchronized (mCloudListeners) {
            for (XLinkCloudListener listener : mCloudListeners) {
                listener.onCloudStateChanged(state);
            }
        }
    }

    /**
     * Runs in the SDK's task queue under the tag that authorized HTTP tasks wait on, and tells them
     * each connection state (its ordinal) until it is cancelled.
     */
    private static class CloudStateNotifyTask extends Task<Integer> {
        CloudStateNotifyTask() {
            super(new Builder());
            setTag("DEPENDENCE_TAG_CLOUD_CONNECTED");
        }

        @Override
        public void execute() {
        }

        void notifyState(CloudConnectionState state) {
            // Dependents receive the enum ordinal, so reordering CloudConnectionState changes the
            // numbers they see.
            notifyDependence(new Result<>(state.ordinal()));
        }

        private static class Builder extends Task.Builder<CloudStateNotifyTask, Builder, Integer> {
            Builder() {
                // build() ignores this builder and calls the constructor, which creates its own
                // Builder with timeout 0.
                setTimeout(0);
            }

            @Override
            public CloudStateNotifyTask build() {
                return new CloudStateNotifyTask();
            }
        }
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first loads this class, and class
     * initialization runs once even with concurrent callers.
     */
    private static class LazyHolder {
        private static final XLinkCloudConnectionManager INSTANCE = new XLinkCloudConnectionManager();
    }

    /**
     * accessToken is the token the current check began with, enabled says whether a connection is
     * wanted, checkToken says whether failures retry, and checkTask is the pending check.
     */
    private static class LoginParamsHolder {
        String accessToken;
        boolean enabled;
        boolean checkToken;
        Task checkTask;

        /**
         * The reference is nulled even when no task was set.
         */
        void cancelCheckTask() {
            if (checkTask != null) {
                checkTask.cancel();
            }
            checkTask = null;
        }

        /**
         * Leaves checkTask untouched; deinit calls cancelCheckTask first.
         */
        void reset() {
            accessToken = null;
            enabled = false;
            checkToken = false;
        }

    }

    private static class CMCloudEventListenerImpl implements CloudEventListener {
        /**
         * Built with the class on the main looper, so every event notify from the cloud is handled
         * on that looper's thread.
         */
        final XLinkCloudDataDispatcher dataDispatcher = new XLinkCloudDataDispatcher(XLinkHandlerHelper.getInstance().getMainLooperable());

        @Override
        public void onEventNotify(XLinkCoreEventNotify eventNotify) {
            dataDispatcher.dispatchEventNotify(eventNotify);
        }

        @Override
        public void onSysEvent(XLinkCoreSysEvent sysEvent) {
            dataDispatcher.dispatchSysEvent(sysEvent);
        }

        @Override
        public void onDataPointUpdateCloud(int deviceId, @Nullable String mac, List<XLinkDataPoint> dataPoints) {
            dataDispatcher.dispatchDataPoints(deviceId, mac, dataPoints);
        }
    }

    private static class CMCloudStateListenerImpl implements CloudStateListener {
        @Override
        public void onCMStateChanged(CloudConnectionState state, Throwable throwable) {
            // Only these three states are forwarded, and always with cause 0; the throwable is not
            // passed on.
            switch (state) {
                case CONNECTED:
                    XLinkCloudConnectionManager.getInstance().notifyConnectionStateChanged(CloudConnectionState.CONNECTED, 0);
                    break;
                case CONNECTING:
                    XLinkCloudConnectionManager.getInstance().notifyConnectionStateChanged(CloudConnectionState.CONNECTING, 0);
                    break;
                case DISCONNECTED:
                    XLinkCloudConnectionManager.getInstance().notifyConnectionStateChanged(CloudConnectionState.DISCONNECTED, 0);
                    break;
            }
        }
    }
}
