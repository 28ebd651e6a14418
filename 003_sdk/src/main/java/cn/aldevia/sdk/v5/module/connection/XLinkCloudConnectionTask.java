/*
 * Retrying task that brings up and watches the cloud connection. Each execute run first starts an
 * access-token check task; when that check completes, connectCloudIfTokenValid passes the user id,
 * auth code and the token captured at construction to the core SDK's connectCloud. Between onStart
 * and onStop, coreListener receives core SDK callbacks. State changes go through notifyState to
 * dependent tasks and every registered state listener, while events and cloud data points go to
 * the one event listener. disconnectConnection sets the disconnected flag, so a later execute ends
 * at once with STATE_CHANGED_CAUSE_CANCELED and the retry interval drops to zero, then asks the
 * core SDK to drop the link.
 */
package cn.aldevia.sdk.v5.module.connection;

import cn.aldevia.restful.XLinkRestfulError;
import cn.aldevia.restful.api.app.UserApi;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.model.XLinkCoreCloudConnectionState;
import cn.aldevia.sdk.core.model.XLinkCoreCloudLoginOpt;
import cn.aldevia.sdk.core.model.XLinkCoreDataPoint;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCoreEventNotify;
import cn.aldevia.sdk.core.model.XLinkCoreSysEvent;
import cn.aldevia.sdk.task.RetryUntilTimeoutTask;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListener;
import cn.aldevia.sdk.v5.internal.ProtocolConfig;
import cn.aldevia.sdk.v5.internal.converter.DataPointConverter;
import cn.aldevia.sdk.v5.manager.CloudConnectionState;
import cn.aldevia.sdk.v5.manager.XLinkCloudConnectionManager;
import cn.aldevia.sdk.v5.manager.XLinkUserManager;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.v5.module.http.XLinkCheckAccessTokenTask;
import cn.aldevia.sdk.v5.module.main.XLinkSDK;

import java.util.ArrayList;
import java.util.List;

public class XLinkCloudConnectionTask extends RetryUntilTimeoutTask<Integer> {

    /**
     * Cause codes handed to state listeners; the canceled and unauthorized codes also become the
     * task's result, which stops retrying in onRetry.
     */
    public static final int STATE_CHANGED_CAUSE_SUCCESS = 0;
    public static final int STATE_CHANGED_CAUSE_CANCELED = -1;
    public static final int STATE_CHANGED_CAUSE_INIT_FAIL = -2;
    public static final int STATE_CHANGED_MQTT_DISCONNECTED = -3;
    public static final int STATE_CHANGED_CONNECTION_UNAUTHORIZED = -4;

    /**
     * Used as the dependence timeout of the token check task that execute starts.
     */
    public static final int CHECK_TOKEN_EXPIRED_TIMEOUT = 15*1000;

    /**
     * One per task, set only through the builder; coreListener forwards core events to it, and
     * disconnectConnection calls onDisconnectConnection.
     */
    public interface ConnectionEventListener {
        void onEventNotify(XLinkCoreEventNotify coreNotify);
        void onSysEvent(XLinkCoreSysEvent coreSysEvent);
        void onDataPointUpdateCloud(XLinkCoreDevice coreDevice, List<XLinkDataPoint> datapoints);
        void onDisconnectConnection(XLinkCloudConnectionTask task);
    }

    /**
     * Called from notifyState, once per state change, with the cause code that came with it.
     */
    public interface ConnectionStateListener {
        void onConnected(XLinkCloudConnectionTask task, int cause);
        void onConnecting(XLinkCloudConnectionTask task, int cause);
        void onDisconnected(XLinkCloudConnectionTask task, int cause);
    }

    public static class Builder extends RetryUntilTimeoutTask.Builder<XLinkCloudConnectionTask, Builder, Integer> {
        private ConnectionEventListener eventListener;
        private ConnectionStateListener stateListener;
        private String host;
        private int port;
        private int userId;
        private String authCode;

        @Override
        public XLinkCloudConnectionTask build() {
            return new XLinkCloudConnectionTask(this);
        }

        public Builder() {
            super();
            // These calls dispatch to the overrides below, so both values end up 0 whatever is
            // passed.
            setTimeout(0);
            setTotalTimeout(0);
        }

        /**
         * 每次连接的超时时间不可设置，始终为0
         */
        @Override
        public Builder setTimeout(int val) {
            super.setTimeout(0);
            return this;
        }

        public Builder setHost(String val) {
            host = val;
            return this;
        }

        public Builder setPort(int val) {
            port = val;
            return this;
        }

        /**
         * userId and authCode end up in the login options built in connectCloudIfTokenValid.
         */
        public Builder setUserId(int val) {
            userId = val;
            return this;
        }

        public Builder setAuthCode(String val) {
            authCode = val;
            return this;
        }

        /**
         * 重试总时长不可设置，始终为0
         */
        @Override
        public Builder setTotalTimeout(int timeout){
            super.setTotalTimeout(0);
            return this;
        }

        public Builder setConnectionEventListener(ConnectionEventListener val) {
            eventListener = val;
            return this;
        }

        /**
         * The builder holds a single state listener; further ones are added on the task with
         * addConnectionStateListener.
         */
        public Builder setConnectionStateListener(ConnectionStateListener val) {
            stateListener = val;
            return this;
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    private ConnectionEventListener eventListener;
    /**
     * Iterated in notifyState; addConnectionStateListener keeps it free of null and duplicate
     * entries.
     */
    private List<ConnectionStateListener> stateListeners = new ArrayList<>();
    private String host;
    private int port;
    private int userId;
    private String authCode;
    /**
     * Set only by disconnectConnection and never reset in this class.
     */
    private boolean disconnected;
    /**
     * Read once at construction and sent on every login attempt, even if the user manager's token
     * changes later.
     */
    private String loginToken;

    private XLinkCloudConnectionTask(Builder builder) {
        super(builder);
        this.host = builder.host;
        this.port = builder.port;
        this.userId = builder.userId;
        this.authCode = builder.authCode;
        this.eventListener = builder.eventListener;
        if (builder.stateListener != null) {
            this.stateListeners.add(builder.stateListener);
        }
        this.loginToken = XLinkUserManager.getInstance().getAccessToken();
    }

    @Override
    public String getTaskName() {
        return "XLinkCloudConnectionTas";
    }

    @Override
    public void onStart(Task<Integer> task) {
        super.onStart(task);
        XLinkCoreSDK.getInstance().addCoreSDKListener(coreListener);
    }

    @Override
    public void onStop(Task<Integer> task, Result<Integer> result) {
        super.onStop(task, result);
        XLinkCoreSDK.getInstance().removeCoreSDKListener(coreListener);
    }

    public String getLoginAutorizeToken(){
        return loginToken;
    }

    @Override
    public void execute() {
        // If disconnectConnection already ran, this attempt finishes with the canceled code
        // instead of checking the token.
        if (disconnected) {
            setResult(STATE_CHANGED_CAUSE_CANCELED);
            return;
        }
        // Snapshot of the token at the start of the check, compared with the current token in
        // onError.
        final String oldToken = XLinkUserManager.getInstance().getAccessToken();
        XLog.d(getTaskName(),"checking token...old token = "+ oldToken);
        XLinkSDK.startTask(XLinkCheckAccessTokenTask.newBuilder()
                .setDependenceTimeout(CHECK_TOKEN_EXPIRED_TIMEOUT)
                .setListener(new TaskListener<UserApi.UserInfoResponse>() {
                    @Override
                    public void onStart(Task<UserApi.UserInfoResponse> task) {

                    }

                    @Override
                    public void onRetry(Task<UserApi.UserInfoResponse> task, UserApi.UserInfoResponse userInfoResponse) {

                    }

                    @Override
                    public void onComplete(Task<UserApi.UserInfoResponse> task, UserApi.UserInfoResponse userInfoResponse) {
                        //Token验证通过，连接云端
                        connectCloudIfTokenValid(task, userInfoResponse);
                    }

                    @Override
                    public void onError(Task<UserApi.UserInfoResponse> task, Throwable throwable) {
                        String newToken = XLinkUserManager.getInstance().getAccessToken();
                        XLog.d(getTaskName(),"checking token error and new token = "+ newToken);
                        // When the token changed while the check ran, the failure concerns a token
                        // no longer in use, so the task is canceled instead of reporting a
                        // disconnect.
                        if(!StringUtil.equals(oldToken, newToken)){
                            XLog.d(getTaskName(),"token error but checked token was different with new token, ignore result");
                            cancel();
                            return;
                        }
                        XLog.d(getTaskName(), "onError: " + throwable.toString());
                        // The error code is turned into decimal text and tested by prefix: code
                        // 4031003 gives "4031003", which starts with "403", and counts as
                        // unauthorized with a result that ends retrying. A code such as 5000000
                        // reports INIT_FAIL and sets an error, leaving the retry decision to the
                        // base class.
                        if (throwable instanceof XLinkRestfulError.ErrorWrapper.Error) {
                            XLinkRestfulError.ErrorWrapper.Error error = (XLinkRestfulError.ErrorWrapper.Error) throwable;
                            String errorStr = String.valueOf(error.code);
                            if (errorStr.startsWith("403")) {
                                //Token失效
                                XLog.e(getTaskName(),"token expired");
                                notifyState(CloudConnectionState.DISCONNECTED, STATE_CHANGED_CONNECTION_UNAUTHORIZED);
                                setResult(STATE_CHANGED_CONNECTION_UNAUTHORIZED);
                            } else {
                                notifyState(CloudConnectionState.DISCONNECTED, STATE_CHANGED_CAUSE_INIT_FAIL);
                                setError(throwable);
                            }
                        } else {
                            notifyState(CloudConnectionState.DISCONNECTED, STATE_CHANGED_CAUSE_INIT_FAIL);
                            setError(throwable);
                        }
                    }
                }).build());
    }

    /**
     * The task and userInfoResponse arguments are not read. On success nothing is done here, and
     * the CONNECTED notice shown in this class comes from coreListener. onFail reports
     * DISCONNECTED with INIT_FAIL but sets neither result nor error.
     */
    private void connectCloudIfTokenValid(Task<UserApi.UserInfoResponse> task, UserApi.UserInfoResponse userInfoResponse) {
        XLog.d(getTaskName(),"token is valid, now connect cloud");
        XLog.d(getTaskName(),"cloud CM task :"+ XLinkCloudConnectionManager.getInstance().isConnectionTaskScheduled() + " connection :"
                + XLinkCloudConnectionManager.getInstance().getConnectionState());
        XLinkCoreCloudLoginOpt loginOpt = new XLinkCoreCloudLoginOpt();
        loginOpt.setAuth(authCode);
        loginOpt.setUserId(userId);
        loginOpt.setToken(loginToken);
        loginOpt.setEnableHTTPTunnel(ProtocolConfig.getInstance().isEnableHTTPTunnel());
        loginOpt.setSSLFactoryProvider(ProtocolConfig.getInstance().getSSLFactoryProvider());
        XLinkCoreSDK.getInstance().connectCloud(loginOpt, new XLinkCoreSDK.Callback<Integer>() {
            @Override
            public void onSuccess(Integer val) {
            }

            @Override
            public void onFail(XLinkCoreException e) {
                notifyState(CloudConnectionState.DISCONNECTED, STATE_CHANGED_CAUSE_INIT_FAIL);
            }
        });
    }

    @Override
    public boolean onRetry(Result<Integer> result) {
        if (result.result != null) {
            return false;
        }
        return super.onRetry(result);
    }

    @Override
    public void cancelRetryWaiting() {
        cancelWaiting();
        XLinkCoreSDK.getInstance().cancelCloudConnectionRetryWaiting(new XLinkCoreSDK.Callback<Integer>() {
            @Override
            public void onSuccess(Integer val) {
            }

            @Override
            public void onFail(XLinkCoreException e) {
            }
        });
    }

    @Override
    protected int onNextRetryInterval(int currentInterval) {
        if (disconnected) {
            return 0;
        }
        int interval = super.onNextRetryInterval(currentInterval);
        if (interval >= 0) {
            //重试间隔随重试次数指数增长，上限为2^5秒
            interval = (int) Math.pow(2, Math.min(getCurrentRetryCount(), 5)) * 1000;
        }
        XLog.d(getTaskName(),"cloud connection re-establish after "+ interval+ " milliseconds");
        return interval;
    }

    /**
     * The flag is set first so that a later execute or retry interval sees it. Listeners are told
     * next, and the canceled result then ends retrying before the core SDK is asked to disconnect,
     * with the callback outcome ignored.
     */
    public void disconnectConnection() {
        disconnected = true;
        notifyState(CloudConnectionState.DISCONNECTED, STATE_CHANGED_CAUSE_CANCELED);
        if (eventListener != null) {
            eventListener.onDisconnectConnection(this);
        }
        setResult(STATE_CHANGED_CAUSE_CANCELED);
        XLinkCoreSDK.getInstance().disconnectCloud(new XLinkCoreSDK.Callback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
            }

            @Override
            public void onFail(XLinkCoreException e) {
            }
        });
    }

    /**
     * Maps core states to three app states and passes the core cause through: connecting to
     * CONNECTING, connect to CONNECTED, and failure, lost or disconnect to DISCONNECTED; other
     * states are ignored and set no result.
     */
    private XLinkCoreSDK.Listener coreListener = new XLinkCoreSDK.SimpleListener() {
        @Override
        public void onCloudStateChanged(final XLinkCoreCloudConnectionState coreState, int cause) {
            XLog.d(getTaskName(),"onCloudStateChanged: " + coreState);
            switch (coreState) {
                case CLOUD_STATE_CONNECTING: {
                    notifyState(CloudConnectionState.CONNECTING, cause);
                } break;
                case CLOUD_STATE_CONNECT: {
                    notifyState(CloudConnectionState.CONNECTED, cause);
                } break;
                case CLOUD_STATE_CONNECT_FAILURE:
                case CLOUD_STATE_CONNECT_LOST:
                case CLOUD_STATE_DISCONNECT: {
                    notifyState(CloudConnectionState.DISCONNECTED, cause);
                } break;
                default:{
                    //do nothing
                }
            }
        }

        @Override
        public void onEventNotify(XLinkCoreEventNotify coreNotify) {
            if (eventListener != null) {
                eventListener.onEventNotify(coreNotify);
            }
        }

        @Override
        public void onSysEvent(XLinkCoreSysEvent coreSysEvent) {
            if (eventListener != null) {
                eventListener.onSysEvent(coreSysEvent);
            }
        }

        @Override
        public void onDataPointUpdateCloud(XLinkCoreDevice coreDevice, List<XLinkCoreDataPoint> coreDataPoints) {
            if (eventListener != null) {
                List<XLinkDataPoint> datapoints = DataPointConverter.convert(coreDataPoints);
                eventListener.onDataPointUpdateCloud(coreDevice, datapoints);
            }
        }
    };

    /**
     * Dependent tasks get the state's ordinal as the result value, not the cause. Each listener
     * then gets the callback matching the state; adding or removing a state listener inside that
     * callback can make the for-each over the ArrayList throw ConcurrentModificationException.
     */
    private void notifyState(CloudConnectionState state, int cause) {
        notifyDependence(new Result<Integer>(state.ordinal()));
        if (stateListeners.size() == 0) {
            return;
        }
        for (ConnectionStateListener listener : stateListeners) {
            switch (state) {
                case DISCONNECTED: {
                    listener.onDisconnected(this, cause);
                } break;
                case CONNECTING: {
                    listener.onConnecting(this, cause);
                } break;
                case CONNECTED: {
                    listener.onConnected(this, cause);
                } break;
                default: break;
            }
        }
    }

    /**
     * Null and an already present listener (by equals) are ignored, so each listener is called
     * once per state change.
     */
    public void addConnectionStateListener(ConnectionStateListener listener) {
        if (listener == null) {
            return;
        }
        if (stateListeners.contains(listener)) {
            return;
        }
        stateListeners.add(listener);
    }

    /**
     * Removes the first equal entry; an absent listener leaves the list unchanged.
     */
    public void removeConnectionStateListener(ConnectionStateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Always returns Integer.MAX_VALUE; no round trip is measured here.
     */
    public int getRTT() {
        return Integer.MAX_VALUE;
    }
}
