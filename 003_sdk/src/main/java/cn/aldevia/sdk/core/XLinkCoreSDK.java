/*
 * Singleton facade over the core engine that turns asynchronous core answers into per-request
 * callbacks and listener events. After init() and start(), each request method takes a fresh
 * message id and stores the caller's callback in a map under that id. It then passes the id to the
 * core implementation. The inner CoreCallbackImpl later removes the callback by the same id and
 * completes it with a result or an exception. Cloud MQTT states, pushed events and data-point
 * updates flow through EngineBridge to the registered Listener objects, and a daemon message
 * handler hands each posted message to the actions added for it. Calls must go init, start, then
 * requests: a request made before start fails its callback at once, and stop() and deinit() undo
 * start() and init() in turn.
 */
package cn.aldevia.sdk.core;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.common.data.Filterable;
import cn.aldevia.sdk.common.handler.XHandlerable;
import cn.aldevia.sdk.common.handler.XLinkHandlerHelper;
import cn.aldevia.sdk.common.handler.XLooperable;
import cn.aldevia.sdk.common.handler.XMessageable;
import cn.aldevia.sdk.common.handler.XMsgHandleAction;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.XLinkCoreSDKInterfaceJavaImpl;
import cn.aldevia.sdk.core.java.encrypt.AESHelper;
import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceManager;
import cn.aldevia.sdk.core.model.XLinkCoreCloudSessionState;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCoreLocalConnectionState;
import cn.aldevia.sdk.core.model.XLinkCoreLocalSessionState;
import cn.aldevia.sdk.core.model.XLinkCoreOpenLocalSessionResult;
import cn.aldevia.sdk.core.model.XLinkCoreOption;
import cn.aldevia.sdk.core.model.XLinkCorePairingEvent;
import cn.aldevia.sdk.core.model.XLinkCorePairingOpt;
import cn.aldevia.sdk.core.model.XLinkCorePairingResult;
import cn.aldevia.sdk.core.model.XLinkCoreStartOpt;
import cn.aldevia.sdk.core.model.XLinkCoreXLinkMQTTClient;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.core.advertiser.XLinkAdvertiser;
import cn.aldevia.sdk.core.java.mqtt.CloudEventListener;
import cn.aldevia.sdk.core.java.mqtt.CloudMQTTClientManager;
import cn.aldevia.sdk.core.java.mqtt.CloudStateListener;
import cn.aldevia.sdk.core.java.mqtt.LocalDataPointListener;
import cn.aldevia.sdk.core.java.mqtt.LocalMQTTClientManager;
import cn.aldevia.sdk.core.model.XLinkCoreCloudConnectionState;
import cn.aldevia.sdk.core.model.XLinkCoreCloudLoginOpt;
import cn.aldevia.sdk.core.model.XLinkCoreDataPoint;
import cn.aldevia.sdk.core.model.XLinkCoreEventNotify;
import cn.aldevia.sdk.core.model.XLinkCoreSysEvent;
import cn.aldevia.sdk.v5.manager.CloudConnectionState;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskQueueManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XLinkCoreSDK {
    private static final String TAG = "XLinkCoreSDK";
    /**
     * Core engine obtained in init() and nulled by deinit(), so a start() after deinit() logs an
     * error and does nothing.
     */
    private XLinkCoreApi mCoreImpl;
    /**
     * Created in init() as a copy-on-write list, so notifications from callback threads iterate a
     * snapshot while other threads add or remove listeners.
     */
    private List<Listener> mListeners = null;
    private boolean mInitialized = false;
    private boolean mStarted = false;
    /**
     * Pending callbacks keyed by message id; an entry is removed when the core's answer with that
     * id arrives, and stop() drops every entry.
     */
    private Map<Integer, Callback> mCallbackMap = null;
    private XLinkCoreCallback mCoreCallback = null;
    /**
     * MQTT client created by start(); its instance id goes with every request, and core answers
     * carrying any other instance id are ignored.
     */
    private XLinkCoreXLinkMQTTClient mXLinkCoreXLinkMQTTClient;
    /**
     * Message id counter: init() seeds it at 100000, but start() resets it to 1, so the core's
     * init gets 2, client creation gets 3 and the first request after start gets 4.
     */
    private AtomicInteger mMsgId = null;
    /**
     * Handler for daemon messages, running on its own looper created in init() and quit in
     * deinit().
     */
    private XHandlerable mDaemonHandler;
    /**
     * Composite action attached to the daemon handler; outside callers add their actions to it
     * rather than to the handler.
     */
    private DaemonHandleActionImpl mDaemonHandleAction;

    /**
     * The holder class is loaded on the first getInstance() call, so the single instance is
     * created then, under the JVM's class-initialization lock.
     */
    private static class LazyHolder {
        private static final XLinkCoreSDK instance = new XLinkCoreSDK();
    }

    public static XLinkCoreSDK getInstance() {
        return LazyHolder.instance;
    }

    private XLinkCoreSDK() {
    }

    /**
     * Builds the id counter, callback map, listener list, core reference and daemon handler; a
     * second call only logs an error, and nothing here starts the core.
     */
    public synchronized void init() {
        if (mInitialized) {
            XLog.e(TAG, "xlinkCoreSDK has been initialized");
            return;
        }

        mMsgId = new AtomicInteger(100000);
        mCallbackMap = new ConcurrentHashMap<>();
        mListeners = new CopyOnWriteArrayList<>();
        mCoreImpl = XLinkCoreSDKInterfaceJavaImpl.getInstance();

        // The looper is prepared with its handler before the composite action is attached, so
        // messages posted from here on reach DaemonHandleActionImpl.
        XLooperable looperable = XLinkHandlerHelper.getInstance().newIndependentLooperable();
        mDaemonHandler = XLinkHandlerHelper.getInstance().getHandlerable(looperable);
        XLinkHandlerHelper.getInstance().prepareLooperable(mDaemonHandler, looperable);
        mDaemonHandleAction = new DaemonHandleActionImpl();
        mDaemonHandler.setXHandleMsgAction(mDaemonHandleAction);

        // GatewayLogger gets level 1 in debug mode and level 3 otherwise.
        int level = XLinkCoreConfig.getInstance().isDebugMode() ? 1 : 3;
        GatewayLogger.setLogLevel(level);

        mInitialized = true;
    }

    /**
     * The core stops first, then the looper, so no message is dispatched while actions are
     * detached and cleared.
     * The handler is released before the fields are nulled. Without an init() it does nothing.
     */
    public synchronized void deinit() {
        // XLinkSDK.deinit also comes here when the SDK was never started, so never initialized.
        if (!mInitialized) {
            return;
        }
        // stop() runs first because it still needs mCoreImpl, mMsgId and the MQTT client, all of
        // which are nulled below.
        stop();
        mCoreImpl = null;
        mDaemonHandler.getXLooper().quitXLooper();
        mDaemonHandler.setXHandleMsgAction(null);
        mDaemonHandleAction.clear();
        mDaemonHandler.releaseXHandler();

        mCallbackMap = null;
        mCoreCallback = null;
        mListeners = null;
        mMsgId = null;
        mXLinkCoreXLinkMQTTClient = null;
        mDaemonHandler = null;
        mDaemonHandleAction = null;

        mInitialized = false;
    }

    /**
     * Reads host, port and resource id from XLinkCoreConfig into a start option, initialises the
     * core with the callback, then creates the MQTT client; a repeat call, or a call after
     * deinit(), logs and returns.
     */
    public synchronized void start() {
        if (mStarted) {
            XLog.e(TAG, "xlinkCoreSDK has been started");
            return;
        }

        if (mCoreImpl == null) {
            XLog.e(TAG, "core impl object hasn't been created");
            return;
        }

        String host = XLinkCoreConfig.getInstance().getHost();
        String resourceId = XLinkCoreConfig.getInstance().getResourceId();
        int port = XLinkCoreConfig.getInstance().getPort();
        boolean sslEnabled = XLinkCoreConfig.getInstance().isLocalEnabled();

        XLinkCoreStartOpt opt = new XLinkCoreStartOpt();
        opt.setAuthorResource(resourceId);
        opt.setEnableSSL(sslEnabled);
        opt.setHost(host);
        opt.setPort(port);

        // The callback object outlives stop() and is reused by a later start(); only deinit()
        // discards it.
        if (mCoreCallback == null) {
            mCoreCallback = new CoreCallbackImpl();
        }
        XLinkCoreOption option = new XLinkCoreOption();
        option.setCallback(mCoreCallback);
        // The counter restarts at 1 on every start, so ids used before a restart may repeat
        // afterwards.
        mMsgId.set(1);
        mCoreImpl.init(option, mMsgId.incrementAndGet());
        // From here on, local data-point updates reach the listeners through the bridge.
        LocalMQTTClientManager.getInstance().addDataPointListener(mCloudBridge);
        // The client is created after the core's init so the core already holds the callback that
        // will receive its answers.
        mXLinkCoreXLinkMQTTClient = mCoreImpl.createXlinkMQTTClient(opt, mMsgId.incrementAndGet());

        mStarted = true;
        XLog.d(TAG, "XLinkCoreSDK started");
    }

    /**
     * Does nothing unless started; otherwise it tears down the core and its client and clears the
     * started flag.
     */
    public synchronized void stop() {
        if (!mStarted) {
            return;
        }

        // Pending callbacks are dropped without being called, and listeners must be added again
        // after a new start().
        mCallbackMap.clear();
        mListeners.clear();

        mCoreImpl.deinit(mMsgId.incrementAndGet());
        // The instance id is read from the client before the field is nulled on the next line.
        mCoreImpl.destoryXlinkMQTTClient(mXLinkCoreXLinkMQTTClient.getInstanceId(), mMsgId.incrementAndGet());
        mXLinkCoreXLinkMQTTClient = null;

        mStarted = false;
        XLog.d(TAG, "XLinkCoreSDK stopped");
    }

    /**
     * Does nothing before init() or after deinit(), when there is no daemon handler.
     */
    public void postDaemonMessage(@NotNull XMessageable msg, long delay) {
        if (mDaemonHandler != null) {
            mDaemonHandler.sendXMessageDelayed(msg, delay);
        }
    }

    /**
     * Returns false when there is no daemon handler, as before init() or after deinit().
     */
    public boolean containsDaemonMessage(int msgId) {
        if (mDaemonHandler != null) {
            return mDaemonHandler.hasXMessage(msgId);
        }
        return false;
    }

    public void removeDaemonMessage(int msgId) {
        if (mDaemonHandler != null) {
            mDaemonHandler.removeXMessages(msgId);
        }
    }

    /**
     * Returns false, adding nothing, when init() has not run or deinit() has cleared the composite
     * action.
     */
    public boolean addDaemonHandleAction(@NotNull XMsgHandleAction action) {
        if (mDaemonHandleAction != null) {
            mDaemonHandleAction.addHandleAction(action);
            return true;
        }

        return false;
    }

    public void removeDaemonHandleAction(@NotNull XMsgHandleAction action) {
        if (mDaemonHandleAction != null) {
            mDaemonHandleAction.removeHandleAction(action);
        }
    }

    /**
     * Receives every asynchronous answer from the core and routes it to the matching pending
     * callback and, for state changes, to the listeners.
     */
    private class CoreCallbackImpl implements XLinkCoreCallback {

        @Override
        public void onPairing(int instanceId, int msgId, XLinkCorePairingEvent event, XLinkCoreDevice device, XLinkCorePairingResult result) {
            // Answers for another client instance are ignored, which leaves their callbacks in the
            // map.
            if (instanceId != mXLinkCoreXLinkMQTTClient.getInstanceId()) {
                return;
            }

            // The raw result is turned into a result code; any nonzero code fails the callback
            // with the raw result, and zero passes the whole pairing result on.
            int resultCode = XLinkErrorCodeHelper.getResultCodeFromCode(result.getResult());
            Callback callback = removeCallback(msgId);

            if (callback != null) {
                if (resultCode != 0) {
                    callback.onFail(new XLinkCoreException("pairing fail", result.getResult()));
                } else {
                    callback.onSuccess(result);
                }
            }
        }

        /**
         * Takes the callback out of the map so it is completed at most once; a missing entry, such
         * as one for a request made with a null callback, only logs a warning and returns null.
         */
        private Callback removeCallback(int msgId) {
            Callback callback = mCallbackMap.get(msgId);

            if (callback == null) {
                XLog.w(TAG, "callback for msgId[" + msgId + "] is null");
            }

            mCallbackMap.remove(msgId);

            return callback;
        }

        /**
         * Completes the open or close request with the session result, then tells listeners about
         * the state when the session id maps to a known device tag.
         */
        @Override
        public void onLocalSessionStateChanged(int instanceId, int msgId, XLinkCoreLocalSessionState state, XLinkCoreOpenLocalSessionResult sessionResult, Throwable e) {
            if (instanceId != mXLinkCoreXLinkMQTTClient.getInstanceId()) {
                return;
            }

            Callback callback = removeCallback(msgId);

            if (callback != null) {
                // The core must pass an XLinkCoreException here, since the error is cast to that
                // type before being handed to the callback.
                if (e != null) {
                    callback.onFail((XLinkCoreException) e);
                } else {
                    callback.onSuccess(sessionResult);
                }
            }

            // Listener notification does not depend on the callback, so listeners hear the state
            // even when no request is pending for this msgId.
            if (sessionResult != null) {
                String devTag = XLinkCoreDeviceManager.getInstance().getDeviceSession(sessionResult.getSessionId());
                if (!StringUtil.isEmpty(devTag)) {
                    if (mListeners.size() != 0) {
                        for (Listener listener : mListeners) {
                            if (listener != null) listener.onDeviceLocalSessionStateChanged(state, XLinkCoreDeviceManager.getInstance().getDevice(devTag));
                        }
                    }

                    if (state == XLinkCoreLocalSessionState.SESSION_STATE_CLOSED) {
                        XLog.d(TAG, "local session closed device: " + devTag);
                    }
                }
            }

        }

        /**
         * Only the final outcomes of an open or a close consume the pending callback; any other
         * state leaves it in the map and only reaches the listeners.
         */
        @Override
        public void onCloudSessionStateChanged(int instanceId, int msgId, XLinkCoreCloudSessionState state, int code, XLinkCoreDevice device, Throwable e) {
            if (instanceId != mXLinkCoreXLinkMQTTClient.getInstanceId()) {
                return;
            }

            if (state == XLinkCoreCloudSessionState.SESSION_STATE_OPEN || state == XLinkCoreCloudSessionState.SESSION_STATE_OPEN_FAIL) {

                Callback callback = removeCallback(msgId);
                if (callback != null) {
                    if (state == XLinkCoreCloudSessionState.SESSION_STATE_OPEN) {
                        callback.onSuccess(device);
                    } else {
                        // The helper turns whatever throwable came with the failure into the
                        // exception type callbacks expect.
                        callback.onFail(XLinkErrorCodeHelper.wrapXLinkCoreException(e));
                    }
                }

            } else if (state == XLinkCoreCloudSessionState.SESSION_STATE_CLOSED || state == XLinkCoreCloudSessionState.SESSION_STATE_CLOSE_FAIL) {
                Callback callback = removeCallback(msgId);
                if (callback != null) {
                    if (state == XLinkCoreCloudSessionState.SESSION_STATE_CLOSED) {
                        callback.onSuccess(device);
                    } else {
                        callback.onFail(XLinkErrorCodeHelper.wrapXLinkCoreException(e));
                    }
                }
            }

            // Listeners are told about every state, outcome or not, as long as a device came with
            // it.
            if (device != null && mListeners.size() != 0) {
                for (Listener listener : mListeners) {
                    if (listener != null) listener.onDeviceCloudSessionStateChanged(state, device);
                }
            }
        }

        /**
         * Unlike the other answers this one is not filtered by instance id; an obtained address
         * maps to CONNECTED and anything else to DISCONNECTED.
         */
        @Override
        public void onDeviceInfoChanged(int instanceId, String ipaddr, XLinkCoreDevice device, boolean isObtained) {
            XLinkCoreLocalConnectionState state = isObtained ? XLinkCoreLocalConnectionState.CONNECTED : XLinkCoreLocalConnectionState.DISCONNECTED;
            notifyDeviceLocalConnectedStateChanged(state, device);
        }

        /**
         * A zero result succeeds with the device id; any other result fails with the throwable,
         * which must be an XLinkCoreException for the cast to hold.
         */
        @Override
        public void onSubscribeDevice(int instanceId, int msgId, int result, int deviceId, Throwable throwable) {
            if (instanceId != mXLinkCoreXLinkMQTTClient.getInstanceId()) {
                return;
            }

            Callback callback = removeCallback(msgId);
            if (callback != null) {
                if (result != 0) {
                    callback.onFail((XLinkCoreException) throwable);
                } else {
                    callback.onSuccess(deviceId);
                }
            }
        }

        /**
         * A nonzero result fails the callback with that result as its code; zero returns the
         * device.
         */
        @Override
        public void onSetDataPointLocal(int instanceId, int msgId, int result, XLinkCoreDevice device) {
            if (instanceId != mXLinkCoreXLinkMQTTClient.getInstanceId()) {
                return;
            }

            Callback callback = removeCallback(msgId);
            if (callback != null) {
                if (result != 0) {
                    callback.onFail(new XLinkCoreException("set datapoint local fail", result));
                } else {
                    callback.onSuccess(device);
                }
            }
        }

        /**
         * A nonzero result fails the callback; zero returns the data points the core read from the
         * device.
         */
        @Override
        public void onGetDataPointLocal(int instanceId, int msgId, int result, XLinkCoreDevice device, List<XLinkDataPoint> dataPoints) {
            if (instanceId != mXLinkCoreXLinkMQTTClient.getInstanceId()) {
                return;
            }

            Callback callback = removeCallback(msgId);
            if (callback != null) {
                if (result != 0) {
                    callback.onFail(new XLinkCoreException("get datapoint local fail", result));
                } else {
                    callback.onSuccess(dataPoints);
                }
            }
        }

        /**
         * A non-null error fails the callback and must be an XLinkCoreException; otherwise the
         * ticket bytes are returned.
         */
        @Override
        public void onLocalGetTicket(int instanceId, XLinkCoreDevice device, int msgId, byte[] bytes, Throwable e) {
            if (instanceId != mXLinkCoreXLinkMQTTClient.getInstanceId()) {
                return;
            }

            Callback callback = removeCallback(msgId);

            if (callback != null) {
                if (e != null) {
                    callback.onFail((XLinkCoreException) e);
                } else {
                    callback.onSuccess(bytes);
                }
            }
        }

        /**
         * Same pattern as the local write: a nonzero result is the failure code, zero returns the
         * device.
         */
        @Override
        public void onSetDataPointCloud(int instanceId, XLinkCoreDevice device, int msgId, int result) {
            if (instanceId != mXLinkCoreXLinkMQTTClient.getInstanceId()) {
                return;
            }

            Callback callback = removeCallback(msgId);
            if (callback != null) {
                if (result != 0) {
                    callback.onFail(new XLinkCoreException("set datapoint cloud fail", result));
                } else {
                    callback.onSuccess(device);
                }
            }
        }

        /**
         * A nonzero result fails the callback; zero returns the list the core fetched from the
         * cloud.
         */
        @Override
        public void onGetDataPointCloud(int instanceId, XLinkCoreDevice device, int msgId, int result, List<XLinkDataPoint> list) {
            if (instanceId != mXLinkCoreXLinkMQTTClient.getInstanceId()) {
                return;
            }

            Callback callback = removeCallback(msgId);
            if (callback != null) {
                if (result != 0) {
                    callback.onFail(new XLinkCoreException("get datapoint cloud fail", result));
                } else {
                    callback.onSuccess(list);
                }
            }
        }

        /**
         * A nonzero result fails the callback; zero returns the ticket bytes.
         */
        @Override
        public void onCloudGetTicket(int instanceId, XLinkCoreDevice device, int msgId, int result, byte[] ticket) {
            if (instanceId != mXLinkCoreXLinkMQTTClient.getInstanceId()) {
                return;
            }

            Callback callback = removeCallback(msgId);
            if (callback != null) {
                if (result != 0) {
                    callback.onFail(new XLinkCoreException("get ticket cloud fail", result));
                } else {
                    callback.onSuccess(ticket);
                }
            }
        }
    }

    /**
     * Returns the core's task for the pairing, or null when the SDK is not started or the core
     * produced no task; the pairing outcome arrives later through onPairing.
     */
    public Task pairDevice(XLinkCoreDevice device, XLinkCorePairingOpt opt, Callback<XLinkCorePairingResult> cb) {
        if (!checkIfSdkStarted(cb)) {
            return null;
        }

        int msgId = mMsgId.incrementAndGet();
        Task task;

        // The callback is stored before the core is called, so an answer that arrives at once
        // still finds it.
        if (cb != null) {
            mCallbackMap.put(msgId, cb);
        }

        task = mCoreImpl.localPair(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device, opt);

        // A null task is reported to the callback as ERROR_UNKNOWN.
        if (task == null && cb != null) {
            cb.onFail(new XLinkCoreException("pair fail", XLinkErrorCodes.ERROR_UNKNOWN));
        }

        return task;
    }

    /**
     * The unpair outcome is delivered through onPairing under the same msgId.
     */
    public void unpairDevice(XLinkCoreDevice device, Callback<XLinkCorePairingResult> cb) {
        if (!checkIfSdkStarted(cb)) {
            return;
        }

        int msgId = mMsgId.incrementAndGet();
        int result;

        if (cb != null) {
            mCallbackMap.put(msgId, cb);
        }

        result = mCoreImpl.localUnpair(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device);

        // A positive result is a failure found before any answer can come and goes straight to the
        // callback; zero or a negative value leaves the outcome to the core's later answer.
        if (result > 0 && cb != null) {
            cb.onFail(new XLinkCoreException("unpair fail", result));
        }
    }

    /**
     * Returns the core's task, or null if not started or if the core gave no task; the outcome
     * arrives through onLocalSessionStateChanged.
     */
    public Task openSessionLocal(XLinkCoreDevice device, Callback<XLinkCoreOpenLocalSessionResult> cb) {
        if (!checkIfSdkStarted(cb)) {
            return null;
        }

        int msgId = mMsgId.incrementAndGet();
        Task task = null;

        if (cb != null) {
            mCallbackMap.put(msgId, cb);
        }

        task = mCoreImpl.localOpenSession(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device);

        if (task == null && cb != null) {
            cb.onFail(new XLinkCoreException("open session fail", XLinkErrorCodes.ERROR_UNKNOWN));
        }

        return task;
    }

    /**
     * The close outcome arrives through onLocalSessionStateChanged; a positive result here fails
     * the callback at once.
     */
    public void closeSessionLocal(XLinkCoreDevice device, Callback<XLinkCoreOpenLocalSessionResult> cb) {
        if (!checkIfSdkStarted(cb)) {
            return;
        }

        int msgId = mMsgId.incrementAndGet();
        int result;

        if (cb != null) {
            mCallbackMap.put(msgId, cb);
        }

        result = mCoreImpl.localCloseSession(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device);

        if (result > 0 && cb != null) {
            cb.onFail(new XLinkCoreException("close local session fail", result));
        }
    }

    /**
     * Writes the data points to the device over the local session; the answer comes through
     * onSetDataPointLocal, or at once when the core returns a positive code.
     */
    public void setDataPointLocal(XLinkCoreDevice device, List<XLinkDataPoint> dataPointList, Callback<XLinkCoreDevice> cb) {
        if (!checkIfSdkStarted(cb)) {
            return;
        }

        int msgId = mMsgId.incrementAndGet();
        int result;

        if (cb != null) {
            mCallbackMap.put(msgId, cb);
        }

        result = mCoreImpl.localSetDataPoint(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device, dataPointList);

        if (result > 0 && cb != null) {
            cb.onFail(new XLinkCoreException("set datapoint local fail", result));
        }
    }

    /**
     * The read answer comes through onGetDataPointLocal; a positive code from the core fails the
     * callback at once.
     */
    public void getDataPointLocal(XLinkCoreDevice device, Callback<List<XLinkDataPoint>> cb) {
        if (!checkIfSdkStarted(cb)) {
            return;
        }

        int msgId = mMsgId.incrementAndGet();
        int result;

        if (cb != null) {
            mCallbackMap.put(msgId, cb);
        }

        result = mCoreImpl.localGetDataPoint(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device);

        if (result > 0 && cb != null) {
            cb.onFail(new XLinkCoreException("get datapoint local fail", result));
        }
    }

    /**
     * The ticket arrives through onLocalGetTicket; a positive code from the core fails the
     * callback at once.
     */
    public void getTicketLocal(XLinkCoreDevice device, Callback<byte[]> cb) {
        if (!checkIfSdkStarted(cb)) {
            return;
        }

        int msgId = mMsgId.incrementAndGet();
        int result;

        if (cb != null) {
            mCallbackMap.put(msgId, cb);
        }

        result = mCoreImpl.localGetTicket(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device);

        if (result > 0 && cb != null) {
            cb.onFail(new XLinkCoreException("get ticket local fail", result));
        }
    }

    /**
     * Success or failure of the open arrives through onCloudSessionStateChanged; a positive code
     * from the core fails the callback at once.
     */
    public void openSessionCloud(XLinkCoreDevice device, Callback<XLinkCoreDevice> cb) {
        if (!checkIfSdkStarted(cb)) {
            return;
        }

        int msgId = mMsgId.incrementAndGet();
        int result;

        if (cb != null) {
            mCallbackMap.put(msgId, cb);
        }

        result = mCoreImpl.cloudOpenSession(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device);

        if (result > 0 && cb != null) {
            cb.onFail(new XLinkCoreException("open cloud session fail", result));
        }
    }

    /**
     * The close outcome arrives through onCloudSessionStateChanged; a positive code from the core
     * fails the callback at once.
     */
    public void closeSessionCloud(XLinkCoreDevice device, Callback<XLinkCoreDevice> cb) {
        if (!checkIfSdkStarted(cb)) {
            return;
        }

        int msgId = mMsgId.incrementAndGet();
        int result;

        if (cb != null) {
            mCallbackMap.put(msgId, cb);
        }

        result = mCoreImpl.cloudCloseSession(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device);

        if (result > 0 && cb != null) {
            cb.onFail(new XLinkCoreException("close cloud session fail", result));
        }
    }

    /**
     * Connects the cloud MQTT client as the user of opt; the outcome reaches the listeners'
     * onCloudStateChanged.
     */
    public void connectCloud(XLinkCoreCloudLoginOpt opt, Callback<Integer> cb) {
        // When the SDK is not started the callback fails and the cloud settings are left
        // untouched.
        if (!checkIfSdkStarted(cb)) {
            return;
        }
        // The login options are written into the shared XLinkCoreConfig before the MQTT manager is
        // asked to connect.
        XLinkCoreConfig.getInstance().setServerAddress(opt.getAuth())
                .setAppType(opt.getUserId())
                .setClientId(String.valueOf(opt.getUserId()))
                .setSslFactoryProvider(opt.getSSLFactoryProvider())
                .setLogEnabled(opt.isEnableHTTPTunnel());
        // The bridge is added as the manager's state and data listener on every call.
        CloudMQTTClientManager manager = CloudMQTTClientManager.getInstance();
        manager.addStateListener(mCloudBridge);
        manager.addDataListener(mCloudBridge);
        manager.connectNow();
        // The callback reports only that the connect was requested; whether it succeeded is known
        // only through onCloudStateChanged.
        if (cb != null) {
            cb.onSuccess(0);
        }
    }

    /**
     * Resets the cloud MQTT manager and immediately tells listeners the cloud is disconnected with
     * code 0, then succeeds the callback with 0.
     */
    public void disconnectCloud(Callback<Integer> cb) {
        if (!checkIfSdkStarted(cb)) {
            return;
        }
        CloudMQTTClientManager.getInstance().reset();
        notifyCloudStateChanged(XLinkCoreCloudConnectionState.CLOUD_STATE_DISCONNECT, 0);
        if (cb != null) {
            cb.onSuccess(0);
        }
    }

    /**
     * Asks the cloud manager via restartIfRequested(false) and then succeeds the callback with 0.
     */
    public void cancelCloudConnectionRetryWaiting(Callback<Integer> cb) {
        if (!checkIfSdkStarted(cb)) {
            return;
        }
        CloudMQTTClientManager.getInstance().restartIfRequested(false);
        if (cb != null) {
            cb.onSuccess(0);
        }
    }

    /**
     * Broadcasting is started through the advertiser singleton and does not require the SDK to be
     * started.
     */
    public void scheduleAdvertise() {
        XLinkAdvertiser.getInstance().startBroadcast();
    }

    /**
     * Stops the advertiser's broadcast; like scheduleAdvertise it does not check the started
     * state.
     */
    public void unscheduledAdvertise() {
        XLinkAdvertiser.getInstance().stopBroadcast();
    }

    /**
     * The devices whose clients are connected to the local broker.
     */
    public List<XLinkCoreDevice> getConnectedDevices() {
        // The filtered devices are copied into a new list, so the caller may change it without
        // touching the device manager.
        return new ArrayList<>(XLinkCoreDeviceManager.getInstance().filterDevices(new Filterable<XLinkCoreDevice>() {
            @Override
            public boolean isMatch(XLinkCoreDevice device) {
                return device != null && XLinkCoreDeviceManager.getInstance().isDeviceConnected(device.getDeviceTag());
            }
        }));
    }

    /**
     * A null device counts as not connected; otherwise the connection is looked up by its device
     * tag.
     */
    public boolean isConnectedClientExist(XLinkCoreDevice device) {
        return device != null && XLinkCoreDeviceManager.getInstance().isDeviceConnected(device.getDeviceTag());
    }

    /**
     * The null check covers notifications that arrive after deinit() has discarded the listener
     * list.
     */
    private void notifyCloudStateChanged(XLinkCoreCloudConnectionState state, int code) {
        if (mListeners != null) {
            for (Listener listener : mListeners) {
                listener.onCloudStateChanged(state, code);
            }
        }
    }

    /**
     * Hands the cloud client's states and pushes, and the local data points, to the listeners.
     */
    private final class EngineBridge implements CloudStateListener, CloudEventListener, LocalDataPointListener {
        /**
         * Maps the cloud MQTT state onto the core's cloud states, with error code 0 when no cause
         * is given.
         */
        @Override
        public void onCMStateChanged(CloudConnectionState cloudState, @Nullable Throwable cause) {
            int code = cause == null ? 0 : XLinkErrorCodeHelper.getErrorCodeFromException(cause);
            switch (cloudState) {
                case CONNECTED:
                    notifyCloudStateChanged(XLinkCoreCloudConnectionState.CLOUD_STATE_CONNECT, code);
                    break;
                case CONNECTING:
                    notifyCloudStateChanged(XLinkCoreCloudConnectionState.CLOUD_STATE_CONNECTING, code);
                    break;
                default:
                    // Any other state is a plain disconnect when there is no cause and a lost
                    // connection when there is one; for example, an unconnected state with a cause
                    // whose code is 5 reaches listeners as CLOUD_STATE_CONNECT_LOST with code 5.
                    notifyCloudStateChanged(cause == null ? XLinkCoreCloudConnectionState.CLOUD_STATE_DISCONNECT
                            : XLinkCoreCloudConnectionState.CLOUD_STATE_CONNECT_LOST, code);
            }
        }

        @Override
        public void onSysEvent(XLinkCoreSysEvent sysEvent) {
            if (mListeners != null) {
                for (Listener listener : mListeners) {
                    listener.onSysEvent(sysEvent);
                }
            }
        }

        @Override
        public void onEventNotify(XLinkCoreEventNotify eventNotify) {
            if (mListeners != null) {
                for (Listener listener : mListeners) {
                    listener.onEventNotify(eventNotify);
                }
            }
        }

        @Override
        public void onDataPointUpdateCloud(int deviceId, @Nullable String deviceTag, List<XLinkDataPoint> dataPoints) {
            XLinkCoreDevice device = XLinkCoreDeviceManager.getInstance().getDevice(deviceTag);
            if (device == null) {
                device = new XLinkCoreDevice();
                device.setDeviceId(deviceId);
            }
            if (mListeners != null) {
                for (Listener listener : mListeners) {
                    // Each listener gets its own copy of the list, so one listener changing it
                    // does not affect the others.
                    listener.onDataPointUpdateCloud(device, new ArrayList<>(dataPoints));
                }
            }
        }

        @Override
        public void onDataPointUpdateLocal(@NotNull String sessionId, @Nullable String deviceTag, Collection<XLinkDataPoint> dataPoints) {
            XLinkCoreDevice device = XLinkCoreDeviceManager.getInstance().getDevice(deviceTag);
            if (device != null && mListeners != null) {
                for (Listener listener : mListeners) {
                    listener.onDataPointUpdateLocal(device, new ArrayList<>(dataPoints));
                }
            }
        }
    }

    /**
     * One bridge serves both paths: start() registers it for local data points and connectCloud()
     * for cloud states and data.
     */
    private final EngineBridge mCloudBridge = new EngineBridge();

    /**
     * Runs a task on the core's serial queue, or else on its concurrent one.
     */
    public void submitTask(Task task, boolean serial) {
        TaskQueueManager.getInstance().submitTask(serial ? XLinkCoreSDKInterfaceJavaImpl.QUEUE_SERIAL
                : XLinkCoreSDKInterfaceJavaImpl.QUEUE_CONCURRENT, task);
    }

    /**
     * Returns the core's task, or null if not started or the core gave no task; the ticket may be
     * null, and the outcome arrives through onSubscribeDevice.
     */
    @Nullable
    public Task subscribeDevice(XLinkCoreDevice device, @Nullable byte[] ticket, Callback<Integer> cb) {
        if (!checkIfSdkStarted(cb)) {
            return null;
        }

        int msgId = mMsgId.incrementAndGet();
        Task task = null;

        if (cb != null) {
            mCallbackMap.put(msgId, cb);
        }

        task = mCoreImpl.cloudSubscribeDevice(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, ticket, device);

        if (task == null && cb != null) {
            cb.onFail(new XLinkCoreException("subscribe device fail", XLinkErrorCodes.ERROR_UNKNOWN));
        }

        return task;
    }

    /**
     * The write outcome arrives through onSetDataPointCloud; a positive code from the core fails
     * the callback at once.
     */
    public void setDataPointCloud(XLinkCoreDevice device, List<XLinkDataPoint> dataPointList, Callback<XLinkCoreDevice> cb) {
        if (!checkIfSdkStarted(cb)) {
            return;
        }

        int msgId = mMsgId.incrementAndGet();
        int result;

        if (cb != null) {
            mCallbackMap.put(msgId, cb);
        }

        result = mCoreImpl.cloudSetDataPoint(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device, dataPointList);

        if (result > 0 && cb != null) {
            cb.onFail(new XLinkCoreException("set datapoint cloud fail", result));
        }
    }

    /**
     * The read outcome arrives through onGetDataPointCloud; a positive code from the core fails
     * the callback at once.
     */
    public void getDataPointCloud(XLinkCoreDevice device, Callback<List<XLinkDataPoint>> cb) {
        if (!checkIfSdkStarted(cb)) {
            return;
        }

        int msgId = mMsgId.incrementAndGet();
        int result;

        if (cb != null) {
            mCallbackMap.put(msgId, cb);
        }

        result = mCoreImpl.cloudGetDataPoint(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device);

        if (result > 0 && cb != null) {
            cb.onFail(new XLinkCoreException("get datapoint cloud fail", result));
        }
    }

    /**
     * The ticket arrives through onCloudGetTicket; a positive code from the core fails the
     * callback at once.
     */
    public void getTicketCloud(XLinkCoreDevice device, Callback<byte[]> cb) {
        if (!checkIfSdkStarted(cb)) {
            return;
        }

        int msgId = mMsgId.incrementAndGet();
        int result;

        if (cb != null) {
            mCallbackMap.put(msgId, cb);
        }

        result = mCoreImpl.cloudGetTicket(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device);

        if (result > 0 && cb != null) {
            cb.onFail(new XLinkCoreException("get ticket cloud fail", result));
        }
    }

    /**
     * Read without the lock held by start() and stop().
     */
    public boolean isStarted() {
        return mStarted;
    }

    /**
     * Answers from the device manager's hasDevice, not from the isDeviceConnected check used by
     * isConnectedClientExist.
     */
    public boolean isCoreDeviceConnected(String devTag) {
        return XLinkCoreDeviceManager.getInstance().hasDevice(devTag);
    }

    /**
     * Completed exactly once per request through onSuccess or onFail, either straight from the
     * request method or later from CoreCallbackImpl.
     */
    public interface Callback<T> {
        void onSuccess(T data);

        void onFail(XLinkCoreException e);
    }

    /**
     * Receives device, session, cloud and data-point events; calls come from the core's and MQTT
     * clients' threads.
     */
    public interface Listener {
        void onDeviceConnectionStateChanged(XLinkCoreLocalConnectionState state, XLinkCoreDevice device);

        @Deprecated
        void onDeviceLocalSessionStateChanged(XLinkCoreLocalSessionState sessionState, XLinkCoreDevice device);

        @Deprecated
        void onDeviceCloudSessionStateChanged(XLinkCoreCloudSessionState sessionState, XLinkCoreDevice device);

        void onCloudStateChanged(XLinkCoreCloudConnectionState state, int cloudErrCode);

        void onEventNotify(XLinkCoreEventNotify eventNotify);

        void onSysEvent(XLinkCoreSysEvent sysEvent);

        void onDataPointUpdateLocal(XLinkCoreDevice device, List<XLinkCoreDataPoint> dataPoints);

        void onDataPointUpdateCloud(XLinkCoreDevice device, List<XLinkCoreDataPoint> dataPoints);
    }

    /**
     * No-op implementation to extend; only the connection change logs, and it expects a non-null
     * device, which notifyDeviceLocalConnectedStateChanged guarantees.
     */
    public static class SimpleListener implements Listener {
        @Override
        public void onDeviceConnectionStateChanged(XLinkCoreLocalConnectionState state, XLinkCoreDevice device) {
            // The MAC bytes are printed in hex, with any state other than CONNECTED shown as
            // other.
            XLog.d(TAG, "onDeviceStateChanged: " + ByteUtil.bytesToHex(device.getMac()) + " -> " + (state == XLinkCoreLocalConnectionState.CONNECTED ? "connected" : "other"));
            XLog.d(TAG, "device info: " + device.toString());
        }

        @Override
        public void onDeviceLocalSessionStateChanged(XLinkCoreLocalSessionState sessionState, XLinkCoreDevice device) {

        }

        @Override
        public void onDeviceCloudSessionStateChanged(XLinkCoreCloudSessionState sessionState, XLinkCoreDevice device) {

        }

        @Override
        public void onCloudStateChanged(XLinkCoreCloudConnectionState state, int cloudErrCode) {
        }

        @Override
        public void onEventNotify(XLinkCoreEventNotify eventNotify) {
        }

        @Override
        public void onSysEvent(XLinkCoreSysEvent sysEvent) {
        }

        @Override
        public void onDataPointUpdateLocal(XLinkCoreDevice device, List<XLinkCoreDataPoint> dataPoints) {
        }

        @Override
        public void onDataPointUpdateCloud(XLinkCoreDevice device, List<XLinkCoreDataPoint> dataPoints) {
        }
    }

    /**
     * A null device is ignored; any state other than CONNECTED first cancels discovery for the
     * device's MAC address and product id, then every listener is told.
     */
    private void notifyDeviceLocalConnectedStateChanged(XLinkCoreLocalConnectionState state, XLinkCoreDevice device) {
        if (device != null) {
            if (state != XLinkCoreLocalConnectionState.CONNECTED) {
                XLinkCoreDeviceManager.getInstance().cancelDiscoverDevice(device.getMacAddress(), device.getProductId());
            }

            if (mListeners != null) {
                for (Listener listener : mListeners) {
                    if (listener != null) listener.onDeviceConnectionStateChanged(state, device);
                }
            }
        }
    }

    /**
     * Gate for every request method: when not started the callback, if any, fails with
     * ERROR_OPERATION_NOT_SUPPORTED and the caller returns.
     */
    private boolean checkIfSdkStarted(Callback cb) {
        if (!isStarted()) {
            if (cb != null) {
                cb.onFail(new XLinkCoreException("XLinkCoreSDK isn't started", XLinkErrorCodes.ERROR_OPERATION_NOT_SUPPORTED));
            }
            return false;
        }

        return true;
    }

    /**
     * Requires init() to have run, since the listener list is created there and nulled by
     * deinit(); null listeners are ignored.
     */
    public void addCoreSDKListener(Listener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    /**
     * Ignores a null listener and does nothing once deinit() has discarded the list.
     */
    public void removeCoreSDKListener(Listener listener) {
        if (listener != null && mListeners != null) mListeners.remove(listener);
    }

    /**
     * Null before start() and after stop().
     */
    public XLinkCoreXLinkMQTTClient getCoreXLinkMQTTClient() {
        return mXLinkCoreXLinkMQTTClient;
    }

    /**
     * Sets the AES helper's shared debug flag for the whole process.
     */
    public static void debugEncryption(boolean debug) {
        AESHelper.DEBUG = debug;
    }

    /**
     * Composite daemon action that offers each message to the added actions in turn.
     */
    private static final class DaemonHandleActionImpl implements XMsgHandleAction {
        /**
         * A copy-on-write set, so actions can be added or removed while a message is being
         * dispatched on the daemon looper.
         */
        private Set<XMsgHandleAction> handleActions = new CopyOnWriteArraySet<>();

        public void addHandleAction(@NotNull XMsgHandleAction action) {
            // The contains check keeps each action at most once.
            if (!handleActions.contains(action)) {
                handleActions.add(action);
            }
        }

        public void removeHandleAction(@NotNull XMsgHandleAction action) {
            if (handleActions.contains(action)) {
                handleActions.remove(action);
            }
        }

        public void clear() {
            handleActions.clear();
        }

        @Override
        public boolean handleMessage(@NotNull XHandlerable handlerable, @NotNull XMessageable msg) {
            // stops at the first action that handles the message
            if (handleActions.size() > 0) {
                for (XMsgHandleAction action : handleActions) {
                    if (action.handleMessage(handlerable, msg)) {
                        return true;
                    }
                }
            }

            // The message counts as handled even when no action claims it, including when the set
            // is empty.
            return true;
        }
    }
}
