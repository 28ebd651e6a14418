/*
 * Keeps a local network link to one XDevice alive as a retrying task, driving a small state
 * machine through disconnected, connecting, pairing, handshaking and connected states. Core SDK
 * listener callbacks and sub-task callbacks post events; each state's onEnter starts the next
 * asynchronous step (connect-and-get-info task, pairing, local session open) and publishes the
 * device's local state to listeners. Failures reach the task through setError, and onRetry plus
 * onNextRetryInterval decide whether and when execute runs again. A user disconnect sets
 * mPendingUserDisconnect so that the next execute ends the task with the device as its result.
 */
package cn.aldevia.sdk.v5.module.connection;

import android.os.Looper;

import cn.aldevia.restful.XLinkRestful;
import cn.aldevia.restful.XLinkRestfulEnum;
import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.StateMachine;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.model.XLinkCoreDataPoint;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCoreLocalConnectionState;
import cn.aldevia.sdk.core.model.XLinkCoreLocalSessionState;
import cn.aldevia.sdk.core.model.XLinkCoreOpenLocalSessionResult;
import cn.aldevia.sdk.core.model.XLinkCorePairingOpt;
import cn.aldevia.sdk.core.model.XLinkCorePairingResult;
import cn.aldevia.sdk.task.RetryUntilTimeoutTask;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListener;
import cn.aldevia.sdk.task.exception.CancellationException;
import cn.aldevia.sdk.task.exception.TimeoutException;
import cn.aldevia.sdk.v5.internal.converter.DataPointConverter;
import cn.aldevia.sdk.v5.manager.PairInfo;
import cn.aldevia.sdk.v5.manager.XLinkDeviceManager;
import cn.aldevia.sdk.v5.manager.XLinkUserManager;
import cn.aldevia.sdk.v5.model.XDevice;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.v5.module.main.ProtocolException;
import cn.aldevia.sdk.v5.module.main.XLinkErrorCode;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reaching the connected state sets no task result, so the task keeps running while connected. It
 * finishes with a result only when execute finds a pending user disconnect; otherwise attempts end
 * through setError and go through onRetry.
 */
public class XLinkLocalConnectionTask extends RetryUntilTimeoutTask<XDevice> {
    /**
     * Created in initStates on the main Looper, so transitions and onEnter/onLeave hooks are tied
     * to that looper rather than to the core SDK callback threads.
     */
    private StateMachine stateMachine;

    /**
     * Each state object is created once in initStates. ConnectingState and PairingState also hold
     * their running sub-task so that onStop can cancel it.
     */
    private ConnectingState connectingState;
    private HandShakingState handShakingState;
    private PairingState pairingState;
    private ConnectedState connectedState;
    private DisconnectedState disconnectedState;

    /**
     * A copy-on-write list lets listeners be added or removed while updateDeviceState is iterating
     * over it.
     */
    private List<ConnectionStateListener> connectionStateListeners = new CopyOnWriteArrayList<ConnectionStateListener>();
    private DataListener dataListener;
    private XDevice mDevice;
    /**
     * Set by disconnectConnection and by a USER_DISCONNECT entry into DisconnectedState. Consumed
     * and cleared by execute, and also cleared in onStart so that a flag left from an earlier run
     * does not end a new run at once.
     */
    private boolean mPendingUserDisconnect = false;

    /**
     * Coarse view returned by getConnectionState. The pairing and handshaking states both report
     * CONNECTING.
     */
    public enum State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * An event moves the machine only along the links declared in initStates from the current
     * state.
     */
    public enum Event {
        CONNECT_DEVICE,             // 尝试连接
        CONNECT_DEVICE_FAIL,        // 尝试连接失败
        PAIRING_START,              // 配对开始
        PAIRING_FAIL,               // 配对失败
        HANDSHAKE_START,            // 握手开始
        HANDSHAKE_FAIL,             // 握手失败
        HANDSHAKE_SUCCESS,          // 握手成功
        USER_DISCONNECT,            // 用户断开
        DISCONNECT                  // 异常断开
    }

    /**
     * Called from updateDeviceState on every state publish, so onConnecting can fire several times
     * in one attempt as the machine passes through Connecting, Pairing and HandShaking.
     */
    public interface ConnectionStateListener {
        void onDisconnected(XDevice device);

        void onConnecting(XDevice device);

        void onConnected(XDevice device);
    }

    /**
     * Only receives data points while the device's local state is CONNECTED; see
     * dispatchDataPointUpdate.
     */
    public interface DataListener {
        void onRecvDataPointUpdate(XDevice device, List<XLinkDataPoint> datapoints);
    }

    /**
     * Target of every failure and disconnect link, and the state the machine starts in.
     */
    private class DisconnectedState extends StateMachine.State {

        DisconnectedState() {
            super("DisconnectedState");
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onEnter(StateMachine.State fromState, Enum<?> event, final Object data) {
            // Publishes DISCONNECTED to listeners before the core session close is requested.
            XLinkLocalConnectionTask.this.updateDeviceState(XDevice.State.DISCONNECTED);

            // The close is asked for only when the core SDK is started. Both outcomes are only
            // logged, so a failed close does not change the flow.
            if (XLinkCoreSDK.getInstance().isStarted()) {
                XLog.d(getTaskName(), "try close local session:" + mDevice.getMacAddress());
                XLinkCoreSDK.getInstance().closeSessionLocal(mDevice, new XLinkCoreSDK.Callback<XLinkCoreOpenLocalSessionResult>() {
                    @Override
                    public void onSuccess(XLinkCoreOpenLocalSessionResult retObject) {
                        XLog.d(getTaskName(), "close local session success:" + mDevice.getMacAddress());
                    }

                    @Override
                    public void onFail(XLinkCoreException e) {
                        XLog.d(getTaskName(), "close local session fail" + mDevice.getMacAddress());
                    }
                });
            }
            XLog.d(getTaskName(), "onEnter:" + XLinkLocalConnectionTask.this.getResult() + " event=" + event);
            // A lost link becomes a task error with DEVICE_FAIL_LOCAL_NOT_CONNECTED. It is not a
            // ProtocolException, so onRetry passes it to the base retry logic.
            if (event == Event.DISCONNECT) {
                XLog.d(getTaskName(), "DISCONNECT:" + mDevice.getMacAddress());
                XLinkLocalConnectionTask.this.setError(new XLinkCoreException("local connection lost", XLinkErrorCodes.DEVICE_FAIL_LOCAL_NOT_CONNECTED));
            } else if (event == Event.USER_DISCONNECT) {
                XLog.d(getTaskName(), "USER_DISCONNECT:" + mDevice.getMacAddress());
                mPendingUserDisconnect = true;
                XLinkLocalConnectionTask.this.cancelRetryWaiting();
                XLinkLocalConnectionTask.this.cancel();
            } else if (fromState.isEqualState(HandShakingState.class)) {
                if (event == Event.HANDSHAKE_FAIL) {
                    XLog.d(getTaskName(), "HANDSHAKE_FAIL:" + mDevice.getMacAddress());
                    XLinkLocalConnectionTask.this.setError((Throwable) data);
                }
            } else if (fromState.isEqualState(ConnectingState.class)) {
                if (event == Event.CONNECT_DEVICE_FAIL) {
                    XLog.d(getTaskName(), "CONNECT_DEVICE_FAIL:" + mDevice.getMacAddress());
                    XLinkLocalConnectionTask.this.setError((Throwable) data);
                }
            } else if (fromState.isEqualState(ConnectedState.class) || fromState.isEqualState(DisconnectedState.class)) {
                // DisconnectedState -> DisconnectedState only occurs in USER_DISCONNECT event
            }
        }
    }

    /**
     * Holds the connect-and-get-info sub-task started on entry.
     */
    private class ConnectingState extends StateMachine.State {
        XLinkLocalConnectCoreAndGetDeviceInfoTask connectTask;

        ConnectingState() {
            super("ConnectingState");
        }

        @Override
        public void onEnter(StateMachine.State fromState, Enum<?> event, Object data) {
            // A new connect sub-task is started only on CONNECT_DEVICE from DisconnectedState.
            if (fromState.isEqualState(DisconnectedState.class) && Event.CONNECT_DEVICE == event) {
                XLinkLocalConnectionTask.this.updateDeviceState(XDevice.State.CONNECTING);
                connectTask = XLinkLocalConnectionTask.this.startConnectAndGetInfo();
            }
        }

        @Override
        public void onLeave(StateMachine.State toState, Enum<?> event, Object data) {
            // Leaving for HandShaking or Disconnected cancels the sub-task through
            // cancelConnectTask.
            if (toState.isEqualState(HandShakingState.class) || toState.isEqualState(DisconnectedState.class)) {
                // Connecting -> HandShaking or Connecting -> DisconnectedState, need cancel blocking task
                cancelConnectTask();
            }
        }

        /**
         * Clears the field after cancelling, so a second call (for example onStop after onLeave)
         * does nothing.
         */
        public void cancelConnectTask() {
            if (connectTask != null) {
                connectTask.cancel();
                connectTask = null;
            }
        }
    }

    /**
     * Holds the pairing task returned by startPairing while pairing runs.
     */
    private class PairingState extends StateMachine.State {
        Task pairingTask;

        public PairingState() {
            super("PairingState");
        }

        @Override
        public void onEnter(StateMachine.State fromState, Enum<?> event, Object data) {
            // Pairing starts only on PAIRING_START, which may come from Connecting, Disconnected
            // or HandShaking (the last after a home-device handshake timeout).
            if ((fromState.isEqualState(ConnectingState.class) && event == Event.PAIRING_START) ||
                    (fromState.isEqualState(DisconnectedState.class) && event == Event.PAIRING_START) ||
                    (fromState.isEqualState(HandShakingState.class) && event == Event.PAIRING_START)) {

                XLinkLocalConnectionTask.this.updateDeviceState(XDevice.State.CONNECTING);
                pairingTask = XLinkLocalConnectionTask.this.startPairing();

                // startPairing returns null when the subscription source is neither HOME_FAMILY
                // nor USER_SHARE. PAIRING_FAIL with null data then sends the machine back to
                // DisconnectedState.
                if (pairingTask == null) {
                    XLog.d(getTaskName(), "unknown error can not pair");
                    stateMachine.postEvent(Event.PAIRING_FAIL, null);
                }
            }
        }

        @Override
        public void onLeave(StateMachine.State toState, Enum<?> event, Object data) {
            if (toState.isEqualState(HandShakingState.class) || toState.isEqualState(DisconnectedState.class)) {
                // Pairing -> HandShaking or Pairing -> DisconnectedState, need cancel blocking task
                cancelPairingTask();
            }
        }

        /**
         * Same cancel-and-clear pattern as cancelConnectTask, so repeated calls are harmless.
         */
        public void cancelPairingTask() {
            if (pairingTask != null) {
                pairingTask.cancel();
                pairingTask = null;
            }
        }
    }

    /**
     * Opens the local core session on entry; the callbacks in startHandshake post the next event.
     */
    private class HandShakingState extends StateMachine.State {

        public HandShakingState() {
            super("HandShakingState");
        }

        @Override
        public void onEnter(StateMachine.State fromState, Enum<?> event, Object data) {
            // Because && binds tighter than ||, each line is one from-state/event pair, and all
            // three pairs require HANDSHAKE_START.
            if (fromState.isEqualState(ConnectingState.class) && event == Event.HANDSHAKE_START
                    || fromState.isEqualState(DisconnectedState.class) && event == Event.HANDSHAKE_START
                    || fromState.isEqualState(PairingState.class) && event == Event.HANDSHAKE_START) {
                XLinkLocalConnectionTask.this.updateDeviceState(XDevice.State.CONNECTING);
                XLinkLocalConnectionTask.this.startHandshake();
            }
        }
    }

    /**
     * Final state of a successful attempt; it is left only on USER_DISCONNECT or DISCONNECT.
     */
    private class ConnectedState extends StateMachine.State {

        ConnectedState() {
            super("ConnectedState");
        }

        @Override
        public void onEnter(StateMachine.State fromState, Enum<?> event, Object data) {
            if (fromState.isEqualState(HandShakingState.class) && event == Event.HANDSHAKE_SUCCESS) {
                // Resetting the retry count makes the next reconnect after a later drop start from
                // the shortest backoff in onNextRetryInterval.
                XLinkLocalConnectionTask.this.resetRetryCount();
                XLinkLocalConnectionTask.this.updateDeviceState(XDevice.State.CONNECTED);
            }
        }
    }

    /**
     * Registered in onStart and removed in onStop. Every callback ignores devices that are not
     * equal to mDevice.
     */
    private XLinkCoreSDK.Listener coreListener = new XLinkCoreSDK.SimpleListener() {
        @Override
        public void onDeviceConnectionStateChanged(XLinkCoreLocalConnectionState state, XLinkCoreDevice device) {
            if (!device.equals(mDevice)) return;
            // Merges core fields into mDevice before needsPairing reads the device.
            mDevice.mergeWithCoreDevice(device);
            XLog.d(getTaskName(), "device core connection state changed: " + ByteUtil.bytesToHex(device.getMac()) + " stat:" + state);
            // A core-level disconnect posts DISCONNECT. A core-level connect picks pairing or
            // handshake through needsPairing, the same choice startConnect makes.
            if (state == XLinkCoreLocalConnectionState.DISCONNECTED) {
                stateMachine.postEvent(Event.DISCONNECT);
            } else if (state == XLinkCoreLocalConnectionState.CONNECTED) {
                if (needsPairing(mDevice)) {
                    stateMachine.postEvent(Event.PAIRING_START);
                } else {
                    stateMachine.postEvent(Event.HANDSHAKE_START);
                }
            }
        }

        @Override
        public void onDeviceLocalSessionStateChanged(XLinkCoreLocalSessionState state, XLinkCoreDevice device) {
            if (!device.equals(mDevice)) return;
            // A closed session counts as a lost link, just like a core disconnect.
            if (state == XLinkCoreLocalSessionState.SESSION_STATE_CLOSED) {
                stateMachine.postEvent(Event.DISCONNECT);
            }
        }

        @Override
        public void onDataPointUpdateLocal(XLinkCoreDevice device, List<XLinkCoreDataPoint> dataPoints) {
            if (!device.equals(mDevice)) return;
            // Forwarded data points are dropped there unless the device is CONNECTED.
            XLinkLocalConnectionTask.this.dispatchDataPointUpdate(device, dataPoints);
        }
    };

    /**
     * Builds the task with its device and optional listeners.
     */
    public static final class Builder extends RetryUntilTimeoutTask.Builder<XLinkLocalConnectionTask, Builder, XDevice> {
        private ConnectionStateListener connectionStateListener;
        private DataListener dataListener;
        private XDevice device;

        private Builder() {
            // Per-attempt and total timeout start at 0; callers can change them through the
            // inherited builder setters before build.
            setTimeout(0);
            setTotalTimeout(0);
        }

        public Builder setConnectionStateListener(ConnectionStateListener connectionStateListener) {
            this.connectionStateListener = connectionStateListener;
            return this;
        }

        public Builder setDataListener(DataListener dataListener) {
            this.dataListener = dataListener;
            return this;
        }

        public Builder setXDevice(XDevice device) {
            this.device = device;
            return this;
        }

        @Override
        public XLinkLocalConnectionTask build() {
            return new XLinkLocalConnectionTask(this);
        }
    }

    private XLinkLocalConnectionTask(Builder builder) {
        super(builder);
        // mDevice may be null here; execute checks it and fails the attempt with
        // ERROR_INVALID_PARAMS.
        mDevice = builder.device;
        dataListener = builder.dataListener;
        // A null listener is skipped by addConnectionStateListener.
        addConnectionStateListener(builder.connectionStateListener);
        setTag(getTag());

        initStates();
    }

    /**
     * Declares the full transition table and starts the machine in DisconnectedState. Any state
     * change needs a link here first.
     */
    private void initStates() {
        stateMachine = new StateMachine(Looper.getMainLooper());
        disconnectedState = new DisconnectedState();
        connectedState = new ConnectedState();
        connectingState = new ConnectingState();
        handShakingState = new HandShakingState();
        pairingState = new PairingState();

        // The self-link lets USER_DISCONNECT re-enter DisconnectedState, so its onEnter still sets
        // the flag and cancels the task when the device is already disconnected.
        disconnectedState.linkTo(disconnectedState, Event.USER_DISCONNECT);
        disconnectedState.linkTo(connectingState, Event.CONNECT_DEVICE);
        disconnectedState.linkTo(handShakingState, Event.HANDSHAKE_START);
        disconnectedState.linkTo(pairingState, Event.PAIRING_START);

        connectingState.linkTo(disconnectedState, Event.DISCONNECT);
        connectingState.linkTo(disconnectedState, Event.USER_DISCONNECT);
        connectingState.linkTo(disconnectedState, Event.CONNECT_DEVICE_FAIL);
        // Connecting can jump to HandShaking or Pairing when a core listener callback or the
        // connect sub-task reports a connection.
        connectingState.linkTo(handShakingState, Event.HANDSHAKE_START);
        connectingState.linkTo(pairingState, Event.PAIRING_START);

        handShakingState.linkTo(connectedState, Event.HANDSHAKE_SUCCESS);
        handShakingState.linkTo(disconnectedState, Event.HANDSHAKE_FAIL);
        handShakingState.linkTo(disconnectedState, Event.USER_DISCONNECT);
        handShakingState.linkTo(disconnectedState, Event.DISCONNECT);
        // Used when a home device's handshake times out and it must pair again.
        handShakingState.linkTo(pairingState, Event.PAIRING_START);

        connectedState.linkTo(disconnectedState, Event.USER_DISCONNECT);
        connectedState.linkTo(disconnectedState, Event.DISCONNECT);

        // Pairing moves on to handshake when uploadPairingInfo posts HANDSHAKE_START.
        pairingState.linkTo(handShakingState, Event.HANDSHAKE_START);
        pairingState.linkTo(disconnectedState, Event.PAIRING_FAIL);
        pairingState.linkTo(disconnectedState, Event.USER_DISCONNECT);
        pairingState.linkTo(disconnectedState, Event.DISCONNECT);

        stateMachine.start(disconnectedState);
    }

    /**
     * Runs at the start of each attempt, the first one and each retry.
     */
    @Override
    public void execute() {
        if (mDevice == null) {
            // ERROR_INVALID_PARAMS is one of the codes onRetry refuses to retry, so a null device
            // ends the task.
            setError(new ProtocolException("device is null", XLinkErrorCode.ERROR_INVALID_PARAMS));
            return;
        }

        // A user disconnect that arrived before this attempt ends the task with a non-null result,
        // which onRetry also treats as final.
        if (mPendingUserDisconnect) {
            XLog.d(getTaskName(), "execute met mPendingUserDisconnect, now exit.");
            mPendingUserDisconnect = false;
            setResult(mDevice);
            return;
        }

        // Only a disconnected machine starts a connect. In any other state this attempt only logs,
        // leaving the running flow untouched.
        if (getConnectionState() == State.DISCONNECTED) {
            startConnect(mDevice);
        } else {
            XLog.d(getTaskName(), "execute in invaild state=" + getConnectionState());
        }
    }

    /**
     * Checks run in order. No core client for the device, a non-null result,
     * ERROR_LOCAL_DEVICE_NOT_BOUND or ERROR_INVALID_PARAMS each stop retrying; anything else goes
     * to the base policy.
     */
    @Override
    public boolean onRetry(Result<XDevice> lastResult) {
        XLog.d(getTaskName(), "onRetry: " + lastResult);
        if (!XLinkCoreSDK.getInstance().isConnectedClientExist(mDevice)) {
            XLog.d(getTaskName(), "cancel local connection retry(client not exist):" + mDevice.getClientInfo() + ", mac = " + mDevice.getMacAddress());
            return false;
        }

        if (lastResult.result != null) {
            return false;
        }

        // Only ProtocolException codes are checked here; the XLinkCoreException set on a lost link
        // always falls through to super.
        if (lastResult.error != null && lastResult.error instanceof ProtocolException) {
            XLinkErrorCode errorCode = ((ProtocolException) lastResult.error).errorCode;
            XLog.d(getTaskName(), "onRetry met error:" + errorCode);
            switch (errorCode) {
                case ERROR_LOCAL_DEVICE_NOT_BOUND:
                case ERROR_INVALID_PARAMS:
                    return false;
                default:
                    break;
            }
        }

        return super.onRetry(lastResult);
    }

    /**
     * Registers the core listener so connection, session and data-point callbacks reach the state
     * machine while the task runs.
     */
    @Override
    public void onStart(Task<XDevice> task) {
        super.onStart(task);
        XLog.d(getTaskName(), "start local connection for device:" + mDevice.getMacAddress());
        XLinkCoreSDK.getInstance().addCoreSDKListener(coreListener);
        mPendingUserDisconnect = false;
    }

    /**
     * Stops the state machine, cancels any connect or pairing sub-task and unregisters the core
     * listener, so no callback of this task drives events after it stops.
     */
    @Override
    public void onStop(Task<XDevice> task, Result<XDevice> stopResult) {
        super.onStop(task, stopResult);
        stateMachine.stop(-1);
        if (connectingState != null) {
            connectingState.cancelConnectTask();
        }
        if (pairingState != null) {
            pairingState.cancelPairingTask();
        }
        XLog.d(getTaskName(), "local connection for device:" + mDevice.getMacAddress() + " stopped");
        XLinkCoreSDK.getInstance().removeCoreSDKListener(coreListener);
    }

    /**
     * Used by DisconnectedState on USER_DISCONNECT before cancel.
     */
    public void cancelRetryWaiting() {
        resetRetryCount();
        cancelWaiting();
    }

    /**
     * Public way to reconnect at once. It drops any retry wait and returns true only if a connect
     * was started.
     */
    public boolean retryConnection() {
        cancelWaiting();
        if (mDevice == null || isCanceled() || getState() != Task.State.RUNNING) {
            return false;
        }
        // Unlike execute, this checks the device's published local state, accepts DETACHED as
        // well, and does not consult mPendingUserDisconnect.
        if (mDevice.getLocalConnectionState() == XDevice.State.DISCONNECTED
                || mDevice.getLocalConnectionState() == XDevice.State.DETACHED) {
            startConnect(mDevice);
            return true;
        } else {
            XLog.d(getTaskName(), "device state is invalid:" + mDevice.getLocalConnectionState());
            return false;
        }
    }

    /**
     * check if core sdk already connected client (not open session)
     *
     * @param device
     * @return 0 - cannot find device connected client, -1 - client is disconnected, 1 - client connected
     */
    private int checkConnectedClient(XDevice device) {
        // Scans the core SDK's connected devices and merges the first match into the device.
        // Example: the device is not in the list, has IP set and port 0, so the method returns 0
        // and startConnect posts DISCONNECT.
        boolean isConnectedClient = false;
        List<XLinkCoreDevice> connectedDevices = XLinkCoreSDK.getInstance().getConnectedDevices();
        for (XLinkCoreDevice connectedDevice : connectedDevices) {
            if (device.equals(connectedDevice)) {
                device.mergeWithCoreDevice(connectedDevice);
                isConnectedClient = true;
                break;
            }
        }
        if (isConnectedClient) {
            // already connected protocol core, could start protocol core handshake
            XLog.d(getTaskName(), "found local connected client info and set device");
            return 1;
        } else if (!StringUtil.isEmpty(device.getDeviceIp()) && device.getDevicePort() != 0) {
            // known client ip and port, we can start connect client ourself
            XLog.e(getTaskName(), "device disconnect and try reconnect client");
            return -1;
        }
        XLog.e(getTaskName(), "can't find device and without ip and port");
        return 0;
    }

    /**
     * @param device
     * @return true when device needs pairing info:
     * no stored pairing info, and the device has a pending share ticket or is a home device.
     */
    private boolean needsPairing(XDevice device) {
        // Reads stored pairing info keyed by MAC address. Besides answering, it loads complete
        // stored info into the device's pairing session, creating one if absent.
        PairInfo<String, String> pairingInfo = XLinkDeviceManager.getInstance().getPairingMap().get(device.getMacAddress());

        if (pairingInfo == null || StringUtil.isEmpty(pairingInfo.first) || StringUtil.isEmpty(pairingInfo.second)) {
            // With missing or partial stored info, pairing is needed only when a share ticket is
            // pending or the device comes from HOME_FAMILY.
            if (!CommonUtil.isEmpty(device.getPendingShareTicket()) || device.getSubscriptionSource() == XLinkRestfulEnum.SubscribeSource.HOME_FAMILY.getValue()) {
                return true;
            }
        } else {
            if (!StringUtil.isEmpty(pairingInfo.first) && !StringUtil.isEmpty(pairingInfo.second)) {
                XLinkCoreDevice.PairingSession session = device.getPairingSession();
                if (session == null) {
                    session = new XLinkCoreDevice.PairingSession();
                    device.setPairingSession(session);
                }
                // The stored id string is parsed as an int and narrowed to short. Example: "12"
                // gives 12, while "40000" wraps to -25536. A non-numeric string throws
                // NumberFormatException.
                session.setPairingId((short) Integer.valueOf(pairingInfo.first).intValue());
                // The stored signature is a hex string; it is the reverse of the bytesToHex call
                // in uploadPairingInfo.
                session.setPairingSignature(ByteUtil.hexToBytes(pairingInfo.second));
            }
        }
        return false;
    }


    /**
     * Converts core data points for DataListener only while connected and a listener is set;
     * otherwise the update is dropped.
     */
    private void dispatchDataPointUpdate(XLinkCoreDevice device, List<XLinkCoreDataPoint> sensorDataInfoList) {
        if (mDevice.getLocalConnectionState() == XDevice.State.CONNECTED && dataListener != null) {
            List<XLinkDataPoint> datapoints = DataPointConverter.convert(sensorDataInfoList);
            dataListener.onRecvDataPointUpdate(mDevice, datapoints);
        }
    }

    /**
     * Maps checkConnectedClient: 1 goes to pairing or handshake, -1 goes through CONNECT_DEVICE so
     * the sub-task connects using the known IP and port, and 0 posts DISCONNECT.
     */
    private void startConnect(XDevice device) {
        int ret = checkConnectedClient(device);
        if (ret > 0) {
            if (needsPairing(device)) {
                XLog.d(getTaskName(), "local try pairing device");
                stateMachine.postEvent(Event.PAIRING_START);
            } else {
                XLog.d(getTaskName(), "local try handshake device");
                stateMachine.postEvent(Event.HANDSHAKE_START);
            }
        } else if (ret < 0) {
            XLog.d(getTaskName(), "local try connect device");
            stateMachine.postEvent(Event.CONNECT_DEVICE);
        } else {
            XLog.d(getTaskName(), "local try disconnect device");
            stateMachine.postEvent(Event.DISCONNECT);
        }
    }

    /**
     * Submits the sub-task to this task's executor queue and returns it so ConnectingState can
     * cancel it later.
     */
    private XLinkLocalConnectCoreAndGetDeviceInfoTask startConnectAndGetInfo() {
        XLinkLocalConnectCoreAndGetDeviceInfoTask task = XLinkLocalConnectCoreAndGetDeviceInfoTask
                .newBuilder()
                .setXDevice(mDevice)
                .setListener(new TaskListener<XDevice>() {
                    @Override
                    public void onError(Task<XDevice> t, Throwable e) {
                        XLog.d(getTaskName(), "connect and get info fail: " + mDevice.getMacAddress() + " error:" + e);
                        // Cancellation and other errors are handled the same way; both post
                        // CONNECT_DEVICE_FAIL with the error as data.
                        if (e instanceof CancellationException) {
                            stateMachine.postEvent(Event.CONNECT_DEVICE_FAIL, e);
                        } else {
                            stateMachine.postEvent(Event.CONNECT_DEVICE_FAIL, e);
                        }
                    }

                    @Override
                    public void onStart(Task<XDevice> task) {

                    }

                    public void handleRetry(Task<XDevice> task, XDevice result) {

                    }

                    public void handleComplete(Task<XDevice> task, XDevice result) {
                        // A result that does not equal mDevice posts no event.
                        if (mDevice.equals(result)) {
                            XLog.d(getTaskName(), "connect and get info success: " + result.getMacAddress());
                            if (needsPairing(mDevice)) {
                                stateMachine.postEvent(Event.PAIRING_START);
                            } else {
                                stateMachine.postEvent(Event.HANDSHAKE_START);
                            }
                        }
                    }

                    @Override
                    public void onComplete(Task<XDevice> task, XDevice result) {
                        handleComplete(task, result);
                    }

                    @Override
                    public void onRetry(Task<XDevice> task, XDevice result) {
                        handleRetry(task, result);
                    }
                }).build();
        getExecutor().getTaskQueue().submit(task);
        return task;
    }

    /**
     * HOME_FAMILY devices pair through the core SDK, and USER_SHARE devices through a
     * share-pairing task using the pending share ticket. Any other source returns null.
     */
    private Task startPairing() {
        Task task = null;

        if (mDevice.getSubscriptionSource() == XLinkRestfulEnum.SubscribeSource.HOME_FAMILY.getValue()) {
            task = XLinkCoreSDK.getInstance().pairDevice(mDevice, new XLinkCorePairingOpt(), new XLinkCoreSDK.Callback<XLinkCorePairingResult>() {
                @Override
                public void onSuccess(XLinkCorePairingResult retObject) {

                    // there should be a valid pairing session
                    if (mDevice.getPairingSession() == null ||
                            mDevice.getPairingSession().getPairingId() != retObject.getPairingId() ||
                            mDevice.getPairingSession().getPairingSignature() != retObject.getPairingSignature()) {
                        XLog.d(getTaskName(), "home share device pair success but can not upload for some unknown reason");
                    } else {
                        uploadPairingInfo(mDevice);
                    }
                }

                @Override
                public void onFail(XLinkCoreException e) {
                    XLog.d(getTaskName(), "home device pair fail: " + e);
                    // The core exception travels as data with PAIRING_FAIL.
                    stateMachine.postEvent(Event.PAIRING_FAIL, e);
                }
            });

        } else if (mDevice.getSubscriptionSource() == XLinkRestfulEnum.SubscribeSource.USER_SHARE.getValue()) {
            // This task connects locally itself (setConnectLocal true) and is submitted to this
            // task's executor queue.
            task = XLinkPairShareDeviceTask
                    .newBuilder()
                    .setXDevice(mDevice)
                    .setTicket(mDevice.getPendingShareTicket())
                    .setConnectLocal(true)
                    .setListener(new TaskListener<XDevice>() {
                        @Override
                        public void onError(Task<XDevice> t, Throwable e) {
                            XLog.d(getTaskName(), "pair device fail: " + mDevice.getMacAddress() + " error:" + e);
                            if (e instanceof CancellationException) {
                                stateMachine.postEvent(Event.PAIRING_FAIL, e);
                            } else {
                                stateMachine.postEvent(Event.PAIRING_FAIL, e);
                            }
                        }

                        @Override
                        public void onStart(Task<XDevice> task) {
                            XLog.d(getTaskName(), "start pair device " + mDevice.getMacAddress());
                        }

                        public void handleRetry(Task<XDevice> task, XDevice result) {

                        }

                        // For a USER_SHARE device, uploadPairingInfo uploads nothing and only
                        // posts HANDSHAKE_START.
                        public void handleComplete(Task<XDevice> task, XDevice result) {
                            if (mDevice.equals(result)) {
                                XLog.d(getTaskName(), "pair device success: " + result.getMacAddress());
                                uploadPairingInfo(mDevice);
                            }
                        }

                        @Override
                        public void onComplete(Task<XDevice> task, XDevice result) {
                            handleComplete(task, result);
                        }

                        @Override
                        public void onRetry(Task<XDevice> task, XDevice result) {
                            handleRetry(task, result);
                        }
                    }).build();

            getExecutor().getTaskQueue().submit(task);
        }

        return task;
    }

    /**
     * For HOME_FAMILY devices, puts the session's id and hex signature into the pairing map (the
     * map needsPairing reads), wraps it under "PAIRING_INFO" and sends it as a user property for
     * the current uid.
     */
    @SuppressWarnings("unchecked")
    private void uploadPairingInfo(XDevice device) {
        if (device.getSubscriptionSource() == XLinkRestfulEnum.SubscribeSource.HOME_FAMILY.getValue()) {
            XLog.d(getTaskName(), "doUploadPairingInfo begin");
            // prepare upload map
            Map pairingInfoMap = XLinkDeviceManager.getInstance().getPairingMap();
            pairingInfoMap.put(device.getMacAddress(), new PairInfo<>(String.valueOf(device.getPairingSession().getPairingId()),
                    ByteUtil.bytesToHex(device.getPairingSession().getPairingSignature())));
            Map<String, Map<String, PairInfo<String, String>>> wrappedMap = new HashMap<>();
            // The TypeToken passes the full generic map type to Gson, since erasure would
            // otherwise hide the PairInfo value type.
            Type type = new TypeToken<Map<String, Map<String, PairInfo<String, String>>>>() {
            }.getType();
            wrappedMap.put("PAIRING_INFO", pairingInfoMap);
            String entity = new Gson().toJson(wrappedMap, type);

            // The upload is asynchronous and both outcomes are only logged.
            XLinkRestful.getApplicationApi().setUserProperty(XLinkUserManager.getInstance().getUid(), entity).enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.isSuccessful()) {
                        XLog.d(getTaskName(), "upload pair info success and try connect and subscribe device");
                    } else {
                        XLog.d(getTaskName(), "upload pairing info fail: " + response.message());
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    XLog.d(getTaskName(), "upload pairing info fail " + t.toString());
                }
            });
        }

        // even when upload pair info failed, we still proceed.
        stateMachine.postEvent(Event.HANDSHAKE_START, device);
    }

    /**
     * A successful session open posts HANDSHAKE_SUCCESS. On failure the event depends on the cause
     * and on the subscription source.
     */
    private void startHandshake() {
        XLinkCoreSDK.getInstance().openSessionLocal(mDevice, new XLinkCoreSDK.Callback<XLinkCoreOpenLocalSessionResult>() {
            @Override
            public void onSuccess(XLinkCoreOpenLocalSessionResult retObject) {
                XLog.d(getTaskName(), "session handshake success:" + mDevice.getMacAddress());
                stateMachine.postEvent(Event.HANDSHAKE_SUCCESS);
            }

            @Override
            public void onFail(XLinkCoreException e) {
                XLog.d(getTaskName(), "session handshake fail:" + mDevice.getMacAddress() + " e:" + e);
                // core 底层握手超时的家庭设备，需要二次配对
                if (e.getSrcThrowable() != null
                        && e.getSrcThrowable() instanceof TimeoutException
                        && mDevice.getSubscriptionSource() == XLinkRestfulEnum.SubscribeSource.HOME_FAMILY.getValue()) {
                    stateMachine.postEvent(Event.PAIRING_START);
                } else {
                    // Any other failure becomes HANDSHAKE_FAIL with a converted error, which
                    // DisconnectedState sets as the task error.
                    stateMachine.postEvent(Event.HANDSHAKE_FAIL, XLinkErrorCode.fromCoreException(e));
                }
            }
        });
    }

    /**
     * A negative base interval is kept unchanged. Otherwise the delay is 2^min(retryCount,5)
     * seconds: count 0 gives 1000 ms, count 3 gives 8000 ms, and count 5 or more gives 32000 ms.
     */
    @Override
    protected int onNextRetryInterval(int interval) {
        interval = super.onNextRetryInterval(interval);
        if (interval >= 0) {
            interval = (int) Math.pow(2, Math.min(getCurrentRetryCount(), 5)) * 1000;
        }
        XLog.d(getTaskName(), "local connection re-establish after " + interval + " milliseconds");
        return interval;
    }

    /**
     * Sets the flag before posting the event, so an execute that runs before the event is handled
     * still ends the task.
     */
    public void disconnectConnection() {
        mPendingUserDisconnect = true;
        if (stateMachine != null) {
            stateMachine.postEvent(Event.USER_DISCONNECT);
        }
    }

    /**
     * Reads the machine's current state, so the answer follows the last transition made.
     */
    public State getConnectionState() {
        if (stateMachine.getCurrentState().isEqualState(DisconnectedState.class)) {
            return State.DISCONNECTED;
        } else if (stateMachine.getCurrentState().isEqualState(ConnectedState.class)) {
            return State.CONNECTED;
        } else {
            return State.CONNECTING;
        }
    }

    /**
     * Null listeners are ignored.
     */
    public void addConnectionStateListener(ConnectionStateListener listener) {
        if (listener != null) {
            connectionStateListeners.add(listener);
        }
    }

    public void removeConnectionStateListener(ConnectionStateListener listener) {
        connectionStateListeners.remove(listener);
    }

    /**
     * Always returns Integer.MAX_VALUE; nothing is measured.
     */
    public int getRTT() {
        return Integer.MAX_VALUE;
    }

    public XDevice getXDevice() {
        return mDevice;
    }

    /**
     * Writes the state into the device, notifies dependent tasks with the device as a result, then
     * calls each listener. XDevice states without a case here, such as DETACHED, reach no listener
     * method.
     */
    private void updateDeviceState(XDevice.State state) {
        XLog.d(getTaskName(), "setDeviceState: " + mDevice.getMacAddress() + " state:" + state);
        mDevice.setLocalConnectionState(state);
        notifyDependence(new Result<>(mDevice));
        if (connectionStateListeners.size() == 0) {
            return;
        }
        for (ConnectionStateListener connectionStateListener : connectionStateListeners) {
            switch (state) {
                case CONNECTED:
                    connectionStateListener.onConnected(mDevice);
                    break;
                case CONNECTING:
                    connectionStateListener.onConnecting(mDevice);
                    break;
                case DISCONNECTED:
                    connectionStateListener.onDisconnected(mDevice);
                    break;
            }
        }
    }

    /**
     * Builder starts with both timeouts set to 0.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String getTaskName() {
        return "XLinkLocalConnectionTask";
    }
}
