/*
 * Acts as a process-wide singleton front end over an XLinkCoreEngine. Each request method takes a
 * fresh message id, stores the caller's Callback under that id, and passes the request to the
 * engine with the current MQTT client's instance id. The engine reports back through
 * mCoreCallback, which pops the callback by message id and resolves it with a result or an
 * XLinkCoreException. Events not tied to a request go to the registered Listeners. Calls must
 * follow the order init, then start, then requests, and request methods throw
 * IllegalStateException otherwise; stop tears everything down. When a device's local MQTT client
 * connects, device info is fetched in the background; only after that succeeds is the device added
 * to the connected list and reported to listeners as CONNECTED, and a failed fetch is retried
 * while the client stays connected.
 */
package cn.aldevia.sdk.core;

import android.util.SparseArray;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.advertise.Advertiser;
import cn.aldevia.sdk.core.java.CoreSdkJavaInterface;
import cn.aldevia.sdk.core.java.crypto.AesHelper;
import cn.aldevia.sdk.core.java.local.LocalDeviceManager;
import cn.aldevia.sdk.core.java.mqtt.LocalMqttBroker;
import cn.aldevia.sdk.core.java.mqtt.MqttClientTask;
import cn.aldevia.sdk.core.java.mqtt.MqttRequestTask;
import cn.aldevia.sdk.core.java.mqtt.QosLevel;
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
import cn.aldevia.sdk.core.model.XLinkCoreMQTTMessage;
import cn.aldevia.sdk.core.model.XLinkCoreOpenLocalSessionResult;
import cn.aldevia.sdk.core.model.XLinkCorePairingEvent;
import cn.aldevia.sdk.core.model.XLinkCorePairingOpt;
import cn.aldevia.sdk.core.model.XLinkCorePairingResult;
import cn.aldevia.sdk.core.model.XLinkCoreStartOpt;
import cn.aldevia.sdk.core.model.XLinkCoreSysEvent;
import cn.aldevia.sdk.core.model.XLinkCoreXLinkMQTTClient;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.exception.CancellationException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class XLinkCoreSDK {

    public static boolean DEBUG = false;
    private static final String TAG = "XLinkCoreSDK";
    /**
     * Fixed message ids for the cloud connect and disconnect requests, so there is at most one
     * pending callback for each. A second connectCloud before the first state change replaces the
     * stored callback. Counter ids start above 100000, so they do not reach these values.
     */
    private static final int MSG_ID_CONNECT_CLOUD = 1005;
    private static final int MSG_ID_DISCONNECT_CLOUD = 1006;
    private boolean mIsNotifyAllUpdateEvent = false;
    private String mAuthResource;
    /**
     * Copy-on-write, so each notification loop walks a snapshot while listeners are added or
     * removed from other threads.
     */
    private List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();
    /**
     * Devices whose info fetch succeeded after their local MQTT client connected. Entries are
     * added in the private getDeviceInfo success path and removed on DISCONNECTED, on a port
     * change, or by stop and clean. Membership relies on XLinkCoreDevice equality.
     */
    private List<XLinkCoreDevice> mConnectedDevices = new CopyOnWriteArrayList<>();
    private boolean mStarted = false;
    /**
     * Pending request callbacks keyed by message id. SparseArray is not thread-safe, so every
     * access goes through mCallbackLock.
     */
    private SparseArray<Callback> mCallbackMap = new SparseArray<Callback>();
    /**
     * Engine that receives all requests. It is set by init, and every request method checks it
     * first.
     */
    private XLinkCoreEngine mCoreImpl;
    /**
     * Client created in start and cleared in stop. Its instance id is sent with every engine call
     * and is used to drop engine events that belong to other clients.
     */
    private XLinkCoreXLinkMQTTClient mXLinkCoreXLinkMQTTClient;

    private XLinkCoreSDK(){}

    public static XLinkCoreSDK getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Log level written into the engine config in start.
     */
    private static final int LOG_LEVEL = 0;

    private ExecutorService mGetInfoExecutor;
    private Map<String, Future<?>> mGetInfoFutureMap = new ConcurrentHashMap<>();
    /**
     * In-flight device-info tasks keyed by the client union tag (the device's client info string).
     * While an entry exists, repeated CONNECTED events for that client do not start a second
     * fetch.
     */
    private Map<String, Task> mInfoTaskCacheMap = new ConcurrentHashMap<>();

    /**
     * Message id source. Each use calls incrementAndGet, so the first id is 100001; start uses two
     * ids (100001 for initialize, 100002 for createClient), and the next request gets 100003.
     */
    private AtomicInteger mMsgId = new AtomicInteger(100000);
    /**
     * Guards mCallbackMap in pushCallback, popCallback and stop.
     */
    private final Lock mCallbackLock = new ReentrantLock();



    /**
     * Engine-facing listener registered in start. Every handler first drops events that do not
     * belong to the current client. Request results pop the callback stored under their message
     * id, and unsolicited events go to all listeners.
     */
    private XLinkCoreListener mCoreCallback = new XLinkCoreListener() {

        @Override
        public void onLocalDeviceConnectionStateChanged(int instanceId, XLinkCoreLocalConnectionState state, XLinkCoreDevice device) {

            XLog.d(TAG, "onLocalDeviceConnectionStateChanged() called with: state = ["
                    + state + "], clientId = [" + instanceId + "], client = [" + device.getClientInfo() + "]");

            // This handler tests the instance id inline instead of calling isOtherInstance, and it
            // reads the field without taking a local copy.
            if( mXLinkCoreXLinkMQTTClient != null &&
                    instanceId == mXLinkCoreXLinkMQTTClient.getInstanceId()){
                // The client info string identifies the connection when its fetch task is cached
                // and cancelled.
                String unionTag = getClientUnionTag(device);
                if (state == XLinkCoreLocalConnectionState.CONNECTED) {
                    //start to get device info when connected to the MQTT broker
                    if(isClientGettingInfo(unionTag)){
                        return;
                    }
                    // Listeners are not told about CONNECTED at this point; they are notified only
                    // after the device info arrives, in the private getDeviceInfo success
                    // callback.
                    startGetClientDeviceInfo(device, unionTag);
                } else if (state == XLinkCoreLocalConnectionState.DISCONNECTED) {
                    // Cancels and drops any pending fetch, so that a later reconnect can start a
                    // fresh one.
                    stopGetClientDeviceInfo(unionTag);
                    // Removal uses XLinkCoreDevice equality, so an equal device entry is dropped
                    // even if it is a different object.
                    mConnectedDevices.remove(device);
                    notifyDeviceLocalConnectedStateChanged(state, device);
                    String ip = device.getDeviceIp();
                    int port = device.getDevicePort();
                    String mac = ByteUtil.bytesToHex(device.getMac());
                    XLog.d(TAG, "client disconnected and start to cancel all the task [ip:port] = ["
                            + ip + ":" + port + "], mac = [" + mac + "]");

                }
            }

        }

        @Override
        public void onLocalPairingResult(int instanceId, int msgId,
                                         XLinkCorePairingEvent event, XLinkCoreDevice deivce, XLinkCorePairingResult result) {
            if (isOtherInstance(instanceId)) {
                return;
            }

            // Result code 0 means success, 1 means the pairing limit was reached, and any other
            // value is a general pairing failure carrying the raw code.
            byte res = result.getResult();

            // Popping removes the entry, so a duplicate result for the same id finds nothing and
            // only logs a warning.
            Callback callback = popCallback(msgId);
            if (callback != null) {
                if (res == 0) {
                    callback.onSuccess(result);
                } else if(res == 1) {
                    callback.onFail(new XLinkCoreException("pair reach limit", XLinkCoreErrorCode.ERROR_LOCAL_PAIRING_LIMIT_REACHED, res));
                } else {
                    callback.onFail(new XLinkCoreException("pair fail", XLinkCoreErrorCode.ERROR_LOCAL_PAIRING_FAIL, res));
                }
            }
        }

        @Override
        public void onLocalDeviceInfoResult(int instanceId, int msgId, XLinkCoreDevice device, XLinkCoreDeviceInfo deviceInfo, Throwable throwable) {
            if (isOtherInstance(instanceId)) {
                return;
            }
            Callback callback = popCallback(msgId);
            if (callback != null) {
                // Success is decided only by a non-null deviceInfo; any throwable is used only to
                // build the failure.
                if (deviceInfo!=null) {
                    callback.onSuccess(deviceInfo);
                } else {
                    callback.onFail(new XLinkCoreException("get device info fail",
                            XLinkCoreErrorCode.ERROR_LOCAL_GET_DEVICE_INFO_FAIL, throwable));
                }
            }
        }



        @Override
        public void onLocalSessionOpened(int instanceId, int msgId,
                XLinkCoreLocalSessionState state,
                XLinkCoreOpenLocalSessionResult res, Throwable throwable) {
            if (isOtherInstance(instanceId)) {
                return;
            }

            Callback callback = popCallback(msgId);
            if (callback != null) {
                if (throwable != null) {
                    // An engine XLinkCoreException is forwarded unchanged so that its own error
                    // code reaches the caller; any other throwable is wrapped.
                    if (throwable instanceof XLinkCoreException) {
                        callback.onFail((XLinkCoreException) throwable);
                    } else {
                        callback.onFail(new XLinkCoreException("open session fail", XLinkCoreErrorCode.ERROR_LOCAL_OPEN_SESSION_FAIL, throwable));
                    }
                } else {
                    callback.onSuccess(res);
                }
            }

            // Listener notification is separate from the callback: it happens whether or not a
            // callback was pending. It is skipped when no device is registered under the result's
            // session id.
            if (res != null) {
                XLinkCoreDevice device = LocalDeviceManager.getInstance().getDeviceBySessionId(res.getSessionId());
                if (device != null) {
                    if (mListeners.size() != 0) {
                        for (Listener listener : mListeners) {
                            if (listener == null) {
                                continue;
                            }
                            listener.onDeviceLocalSessionStateChanged(state, device);
                        }
                    }
                    // A closed local session is only logged here; listeners already received the
                    // state above.
                    if(state == XLinkCoreLocalSessionState.SESSION_STATE_CLOSED) {
                        String mac = ByteUtil.bytesToHex(device.getMac());
                        XLog.d(TAG, "local session closed and start to cancel all the task [ip:port] = ["
                                + device.getDeviceIp() + ":" + device.getDevicePort() + "], mac = [" + mac+ "]");

                    }
                }
            }
        }

        @Override
        public void onCloudDeviceSessionResult(int instanceId, int msgId,
                XLinkCoreCloudSessionState state, int res, XLinkCoreDevice device) {
            if (isOtherInstance(instanceId)) {
                return;
            }
            // Open and close outcomes each resolve the request's callback. Success delivers the
            // device, and failure uses the matching open or close error code. Any other state
            // resolves no callback.
            if (state == XLinkCoreCloudSessionState.SESSION_STATE_OPEN || state == XLinkCoreCloudSessionState.SESSION_STATE_OPEN_FAIL) {
                Callback callback = popCallback(msgId);
                if (callback != null) {
                    if (state == XLinkCoreCloudSessionState.SESSION_STATE_OPEN) {
                        callback.onSuccess(device);
                    } else {
                        callback.onFail(new XLinkCoreException("open cloud device session fail", XLinkCoreErrorCode.ERROR_CLOUD_DEVICE_OPEN_SESSION_FAIL));
                    }
                }
            } else if (state == XLinkCoreCloudSessionState.SESSION_STATE_CLOSED || state == XLinkCoreCloudSessionState.SESSION_STATE_CLOSE_FAIL) {
                Callback callback = popCallback(msgId);
                if (callback != null) {
                    if (state == XLinkCoreCloudSessionState.SESSION_STATE_CLOSED) {
                        callback.onSuccess(device);
                    } else {
                        callback.onFail(new XLinkCoreException("close cloud device session fail", XLinkCoreErrorCode.ERROR_CLOUD_DEVICE_CLOSE_SESSION_FAIL));
                    }
                }
            }

            // Listeners see every cloud session state for a non-null device, including the failure
            // states that also failed a callback.
            if (device != null && mListeners.size() != 0) {
                for (Listener listener : mListeners) {
                    if (listener == null) {
                        continue;
                    }
                    listener.onDeviceCloudSessionStateChanged(state, device);
                }
            }
        }

        @Override
        public void onCloudConnectionStateChanged(int instanceId, XLinkCoreCloudConnectionState state, int errorCode) {
            if (isOtherInstance(instanceId)) {
                return;
            }

            // Only CONNECT and DISCONNECT resolve the fixed-id callbacks, both with a null result.
            // Any other state leaves a stored connect or disconnect callback in place, but it
            // still reaches listeners below.
            if(state == XLinkCoreCloudConnectionState.CLOUD_STATE_CONNECT){
                Callback callback = popCallback(MSG_ID_CONNECT_CLOUD);
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }else if(state == XLinkCoreCloudConnectionState.CLOUD_STATE_DISCONNECT){
                Callback callback = popCallback(MSG_ID_DISCONNECT_CLOUD);
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            // On cloud disconnect, closeCloudSession is issued once per locally connected device,
            // each with a fresh msgId. No callback is stored under those ids, so their results only
            // log a missing-callback warning.
            if (state == XLinkCoreCloudConnectionState.CLOUD_STATE_DISCONNECT) {
                for(XLinkCoreDevice device : mConnectedDevices) {
                    mCoreImpl.closeCloudSession(instanceId, mMsgId.incrementAndGet(), device);
                }
            }

            // Listeners are notified after the per-device closeCloudSession calls have been
            // issued.
            if (mListeners.size() != 0) {
                for (Listener listener : mListeners) {
                    if (listener == null) {
                        continue;
                    }
                    listener.onCloudStateChanged(state, errorCode);
                }
            }
        }

        @Override
        public void onCloudSubscribeResult(int instanceId, int msgId,
                                           int res, int deviceId, Throwable throwable) {
            if (isOtherInstance(instanceId)) {
                return;
            }

            // Subscription success delivers the deviceId reported by the engine, not the device
            // object.
            Callback callback = popCallback(msgId);
            if (callback != null) {
                // Any non-zero res fails. An engine XLinkCoreException is forwarded as-is;
                // otherwise res and the throwable are wrapped. On success the device id is
                // delivered.
                if (res!= 0) {
                    if(throwable instanceof XLinkCoreException) {
                        callback.onFail((XLinkCoreException) throwable);
                    }else{
                        callback.onFail(new XLinkCoreException(
                                "subscribe device fail",
                                XLinkCoreErrorCode.ERROR_CLOUD_SUBSCRIBE_DEVICE_FAIL,
                                res,
                                throwable
                        ));
                    }
                } else {
                    callback.onSuccess(deviceId);
                }
            }
        }



        @Override
        public void onLocalSetDataPointResult(int instanceId, int msgId,
                int res, XLinkCoreDevice deivce) {
            if (isOtherInstance(instanceId)) {
                return;
            }

            // Set and get data point results use a numeric code: 0 succeeds and anything else
            // fails with that code. The local and cloud variants differ only in error code and
            // message.
            Callback callback = popCallback(msgId);
            if (callback != null) {
                if (res!= 0) {
                    callback.onFail(new XLinkCoreException("set datapoint local fail", XLinkCoreErrorCode.ERROR_LOCAL_SET_DATA_POINT_FAIL, res));
                } else {
                    callback.onSuccess(deivce);
                }
            }
        }

        @Override
        public void onLocalGetDataPointResult(int instanceId, int msgId,
                int res, XLinkCoreDevice deivce,
                List<XLinkCoreDataPoint> dataPoints) {
            if (isOtherInstance(instanceId)) {
                return;
            }
            Callback callback = popCallback(msgId);
            if (callback != null) {
                if (res!= 0) {
                    callback.onFail(new XLinkCoreException("get datapoint local fail", XLinkCoreErrorCode.ERROR_LOCAL_GET_DATA_POINT_FAIL, res));
                } else {
                    callback.onSuccess(dataPoints);
                }
            }
        }

        @Override
        public void onLocalTicketResult(int instanceId, XLinkCoreDevice device, int msgId, byte[] ticket, Throwable throwable) {
            if(isOtherInstance(instanceId)) {
                return ;
            }

            // A local ticket failure is signalled by a throwable, whereas the cloud ticket handler
            // below decides by its numeric code.
            Callback callback = popCallback(msgId);
            if (callback != null) {
                if (throwable != null) {
                    if(throwable instanceof XLinkCoreException) {
                        callback.onFail((XLinkCoreException) throwable);
                    }else{
                        // A non-XLinkCoreException throwable is not attached to the wrapped
                        // exception, so only the error code reaches the caller.
                        callback.onFail(new XLinkCoreException("get ticket local fail", XLinkCoreErrorCode.ERROR_LOCAL_GET_TICKET_FAIL));
                    }
                } else {
                    callback.onSuccess(ticket);
                }
            }
        }

        // Unsolicited local data point push with no callback involved; it goes straight to every
        // listener.
        @Override
        public void onLocalDataPointUpdated(int instanceId, XLinkCoreDevice deivce,
                List<XLinkCoreDataPoint> dataPoints) {
            if (isOtherInstance(instanceId)) {
                return;
            }

            if (mListeners.size() != 0) {
                for (Listener listener : mListeners) {
                    if (listener == null) {
                        continue;
                    }
                    listener.onDataPointUpdateLocal(deivce, dataPoints);
                }
            }
        }


        @Override
        public void onCloudSetDataPointResult(int instanceId, XLinkCoreDevice deivce,
                      int msgId, int res) {
            if (isOtherInstance(instanceId)) {
                return;
            }

            Callback callback = popCallback(msgId);
            if (callback != null) {
                if (res != 0) {
                    callback.onFail(new XLinkCoreException("set datapoint cloud fail", XLinkCoreErrorCode.ERROR_CLOUD_SET_DATA_POINT_FAIL, res));
                } else {
                    callback.onSuccess(deivce);
                }
            }
        }

        @Override
        public void onCloudGetDataPointResult(int instanceId, XLinkCoreDevice deivce,
                int msgId, int res,
                List<XLinkCoreDataPoint> dataPoints) {
            if (isOtherInstance(instanceId)) {
                return;
            }

            Callback callback = popCallback(msgId);
            if (callback != null) {
                if (res!= 0) {
                    callback.onFail(new XLinkCoreException("get datapoint cloud fail", XLinkCoreErrorCode.ERROR_CLOUD_GET_DATA_POINT_FAIL, res));
                } else {
                    callback.onSuccess(dataPoints);
                }
            }
        }

        @Override
        public void onCloudTicketResult(int instanceId, XLinkCoreDevice deivce, int msgId, int res, byte[] ticket) {
            if(isOtherInstance(instanceId)) {
                return ;
            }

            // A zero code delivers the raw ticket bytes; a non-zero code fails with that code.
            Callback callback = popCallback(msgId);
            if (callback != null) {
                if (res != 0) {
                    callback.onFail(new XLinkCoreException("get ticket cloud fail", XLinkCoreErrorCode.ERROR_CLOUD_GET_TICKET_FAIL, res));
                } else {
                    callback.onSuccess(ticket);
                }
            }
        }

        // Cloud counterpart of the local update push, sent to each listener's
        // onDataPointUpdateCloud.
        @Override
        public void onCloudDataPointUpdated(int instanceId, XLinkCoreDevice deivce,
                List<XLinkCoreDataPoint> dataPoints) {
            if (isOtherInstance(instanceId)) {
                return;
            }

            if (mListeners.size() != 0) {
                for (Listener listener : mListeners) {
                    if (listener == null) {
                        continue;
                    }
                    listener.onDataPointUpdateCloud(deivce, dataPoints);
                }
            }
        }

        // Device event notifications and system events in the next handler are forwarded to
        // listeners unchanged.
        @Override
        public void onEventNotifyReceived(int instanceId, XLinkCoreEventNotify notify) {
            if (isOtherInstance(instanceId)) {
                return;
            }

            if (mListeners.size() != 0) {
                for (Listener listener : mListeners) {
                    if (listener == null) {
                        continue;
                    }
                    listener.onEventNotify(notify);
                }
            }
        }

        @Override
        public void onSysEventReceived(int instanceId, XLinkCoreSysEvent xLinkCoreSysEvent) {
            if (isOtherInstance(instanceId)) {
                return;
            }

            if (mListeners.size() != 0) {
                for (Listener listener : mListeners) {
                    if (listener == null) {
                        continue;
                    }
                    listener.onSysEvent(xLinkCoreSysEvent);
                }
            }
        }
    };


    /**
     * 初始化SDK
     */
    public void init() {
        // Binds the default engine singleton. It must run before start, and calling it again
        // replaces the engine used by later calls.
        mCoreImpl = CoreSdkJavaInterface.getInstance();
    }

    /**
     * 初始化SDK
     * @param coreImpl 核心实现
     */
    public void init(XLinkCoreEngine coreImpl) {
        // Same as init(), but with an engine supplied by the caller.
        mCoreImpl = coreImpl;
    }

    public void setIsNotifyAllUpdateEvent(boolean notify){
        this.mIsNotifyAllUpdateEvent = notify;
    }

    public boolean isNotifyAllUpdateEvent(){
        return this.mIsNotifyAllUpdateEvent;
    }

    public String getAuthResource() {
        return mAuthResource;
    }

    /**
     * 初始化完成后调用本方法启动SDK
     *
     * @param opt 启动参数
     */
    public void start(XLinkCoreStartOpt opt) {
        // Throws if no engine is set. A repeated start while running returns early and ignores the
        // new options.
        assertSdkInterfaceImplemented();
        if(mStarted){
            return;
        }
        // opt is dereferenced here, so it must be non-null.
        mAuthResource = opt.getAuthResouce();
        mGetInfoExecutor = Executors.newCachedThreadPool();
        XLinkCoreConfig config = new XLinkCoreConfig();
        config.setLogLevel(LOG_LEVEL);
        // The callback is registered before the client exists. Events that arrive before
        // mXLinkCoreXLinkMQTTClient is assigned are dropped by isOtherInstance, which treats a
        // null client as another instance.
        config.setCallback(mCoreCallback);
        mCoreImpl.initialize(config, mMsgId.incrementAndGet());
        // The returned client's instance id ties all later requests and events to this SDK.
        mXLinkCoreXLinkMQTTClient = mCoreImpl.createClient(opt, mMsgId.incrementAndGet());
        // mStarted is set last, so request methods still throw from assertSdkStarted until setup
        // is complete.
        mStarted = true;
        XLog.d(TAG, "XLinkCoreSDK started");
    }

    /**
     * 停止SDK
     */
    public void stop() {
        if (!mStarted) {
            return;
        }
        // The executor is shut down without waiting, and start creates a new one.
        if(mGetInfoExecutor != null){
            mGetInfoExecutor.shutdownNow();
        }
        Advertiser.getInstance().release();
        // Pending callbacks are dropped without being called. Results that arrive later for those
        // ids only log a missing-callback warning.
        mCallbackLock.lock();
        mCallbackMap.clear();
        mCallbackLock.unlock();
        mConnectedDevices.clear();
        // Listeners are cleared as well, so they must be added again after the next start.
        mListeners.clear();

        // Cancels every cached device-info task and empties the cache.
        stopAllGetClientDeviceInfo();

        mCoreImpl.deinitialize(mMsgId.incrementAndGet());

        mCoreImpl.destroyClient(mXLinkCoreXLinkMQTTClient.getInstanceId(),mMsgId.incrementAndGet());
        // With the client null, isOtherInstance returns true, so any late engine event is ignored.
        mXLinkCoreXLinkMQTTClient = null;

        // After this, request methods throw until start runs again.
        mStarted = false;
        XLog.d(TAG, "XLinkCoreSDK stopped");
    }


    /**
     * Resets the connected-device list and the info fetches without stopping the engine or
     * clearing mStarted. Because start returns early while started, the executor stays shut down
     * until a stop and start cycle.
     */
    public void clean(){
        if(mGetInfoExecutor != null){
            mGetInfoExecutor.shutdownNow();
        }
        mConnectedDevices.clear();
        stopAllGetClientDeviceInfo();
    }

    /**
     * The get and the remove happen under one lock, so two threads reporting the same id cannot
     * both receive the callback. The callback is invoked by the caller after the lock is released.
     */
    private Callback popCallback(int msgId) {
        mCallbackLock.lock();
        Callback callback = mCallbackMap.get(msgId);
        mCallbackMap.remove(msgId);
        mCallbackLock.unlock();
        if (callback == null) {
            XLog.w(TAG, "callback for msgId[" + msgId + "] is null");
        }
        return callback;
    }

    /**
     * True when no client exists or the event belongs to another client instance.
     */
    private boolean isOtherInstance(int instanceId) {
        // The local copy keeps a concurrent stop, which nulls the field, from causing a
        // NullPointerException between the null check and getInstanceId.
        XLinkCoreXLinkMQTTClient client = mXLinkCoreXLinkMQTTClient;
        return client == null || instanceId != client.getInstanceId();
    }

    private void pushCallback(int msgId, Callback callback) {
        mCallbackLock.lock();
        // A put under an id that is already present replaces the earlier callback. This matters
        // only for the two fixed cloud ids.
        mCallbackMap.put(msgId, callback);
        mCallbackLock.unlock();
    }

    /**
     * 进行设备的广播
     */
    public boolean broadcastAdvertisement() {
        // Returns true when the broadcast request was handed to the engine, and false when the SDK
        // has no engine or is not started. It does not report whether the broadcast itself
        // succeeded.
        boolean res = false;
        if (mCoreImpl == null || !mStarted) {
            XLog.e(TAG, "XLinkCoreSDKInterface is not started or coreImpl is null and can't broadcast");
        } else {
            mCoreImpl.broadcastAdvertise(mXLinkCoreXLinkMQTTClient.getInstanceId(),mMsgId.incrementAndGet());
            res = true;
        }
        return res;
    }

    /**
     * 开始使用定时模式进行设备的广播
     */
    public void scheduleAdvertise(){
        // Scheduling is only logged, not thrown, when the SDK is not ready.
        if (mCoreImpl == null || !mStarted) {
            XLog.e(TAG, "can't schedule Advertise broadcast");
        } else {
            Advertiser.getInstance().acquire();
        }
    }

    /**
     * 停止使用定时模式进行设备的广播
     */
    public void unscheduledAdvertise(){
        // Releases the advertiser whether or not the SDK is started.
        Advertiser.getInstance().release();
    }

    /**
     * sdk已初始化
     */
    private void assertSdkInterfaceImplemented() {
        if (mCoreImpl == null) {
            throw new IllegalStateException("XLinkCoreSDKInterface is not set");
        }
    }

    /**
     * sdk已启动
     */
    private void assertSdkStarted() {
        assertSdkInterfaceImplemented();
        if (!mStarted) {
            throw new IllegalStateException("XLinkCoreSDKInterface is not started");
        }
    }

    /**
     * 获取设备信息
     *
     * @param device 设备信息
     * @param callback 回调
     */
    public Task getDeviceInfo(XLinkCoreDevice device,
                              Callback<XLinkCoreDeviceInfo> callback
    ) {
        // The callback is stored before the engine call, so a result the engine reports before
        // this method returns can still find it. The same order is used by every request method
        // below.
        assertSdkStarted();
        int msgId = mMsgId.incrementAndGet();
        if (callback != null) {
            pushCallback(msgId, callback);
        }
        Task task = mCoreImpl.getDeviceInfo(
                mXLinkCoreXLinkMQTTClient.getInstanceId(),
                msgId,
                device);

        // A null task means the engine did not accept the request, and the callback is failed at
        // once with code -1.
        if(task==null&&callback!=null){
            callback.onFail(new XLinkCoreException("pair fail", XLinkCoreErrorCode.ERROR_LOCAL_GET_DEVICE_INFO_FAIL, -1));
        }
        return task;
    }

    /**
     * 本地配网
     *
     * @param dev 设备信息
     * @param opt 可选参数
     * @param callback 回调
     */
    public Task pairDevice(XLinkCoreDevice dev, XLinkCorePairingOpt opt,
            Callback<XLinkCorePairingResult> callback) {
        assertSdkStarted();
        int msgId = mMsgId.incrementAndGet();
        if (callback != null) {
            pushCallback(msgId, callback);
        }
        Task task = mCoreImpl.pairDevice(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, dev, opt);
        if(task==null&&callback!=null){
            callback.onFail(new XLinkCoreException("pair fail", XLinkCoreErrorCode.ERROR_MQTT_CLIENT_INNER_ERROR, -1));
        }
        return task;
    }

    /**
     * 本地解绑
     *
     * @param dev 设备信息
     * @param callback 回调
     */
    public void unpairDevice(XLinkCoreDevice dev, Callback<XLinkCorePairingResult> callback) {
        assertSdkStarted();
        int msgId = mMsgId.incrementAndGet();
        if (callback != null) {
            pushCallback(msgId, callback);
        }
        // Unlike the Task-returning methods, this engine call returns an int, and a negative value
        // counts as immediate failure. The same convention applies to the other int-returning
        // requests below.
        int ret = mCoreImpl.unpairDevice(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, dev);
        if (ret < 0 && callback != null) {
            callback.onFail(new XLinkCoreException("unpair fail", XLinkCoreErrorCode.ERROR_LOCAL_UNPAIRING_FAIL, ret));
        }
    }

    /**
     * 打开本地会话
     *
     * @param device 设备信息
     * @param callback 回调函数
     */
    public Task openSessionLocal(XLinkCoreDevice device,
                                 Callback<XLinkCoreOpenLocalSessionResult> callback) {
        assertSdkStarted();
        int msgId = mMsgId.incrementAndGet();
        if (callback != null) {
            pushCallback(msgId, callback);
        }
        Task task = mCoreImpl.openLocalSession(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device);
        if(task==null&&callback!=null){
            callback.onFail(new XLinkCoreException("open session fail", XLinkCoreErrorCode.ERROR_MQTT_CLIENT_INNER_ERROR, -1));
        }
        return task;

    }


    /**
     * 关闭本地会话
     *
     * @param device    设备信息
     * @param callback  回调函数
     */
    public void closeSessionLocal(XLinkCoreDevice device,
                                  Callback<XLinkCoreOpenLocalSessionResult> callback) {
        assertSdkStarted();
        int msgId = mMsgId.incrementAndGet();
        if (callback != null) {
            pushCallback(msgId, callback);
        }

        int ret = mCoreImpl.closeLocalSession(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device);
        if (ret < 0 && callback != null) {
            callback.onFail(new XLinkCoreException("close session fail",
                    XLinkCoreErrorCode.ERROR_LOCAL_CLOSE_SESSION_FAIL, ret));
        }
    }

    /**
     * 本地发送指令设置数据点
     *
     * @param device 设备信息
     * @param dataPointList 数据点
     * @param callback 回调函数
     */
    public void setDataPointLocal(XLinkCoreDevice device,
            List<XLinkCoreDataPoint> dataPointList,
            Callback<XLinkCoreDevice> callback) {
        assertSdkStarted();
        int msgId = mMsgId.incrementAndGet();
        if (callback != null) {
            pushCallback(msgId, callback);
        }
        int ret = mCoreImpl.setLocalDataPoints(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device, dataPointList);
        if (ret < 0 && callback != null) {
            callback
                    .onFail(new XLinkCoreException("set datapoint local fail",
                    XLinkCoreErrorCode.ERROR_LOCAL_SET_DATA_POINT_FAIL, ret));
        }
    }

    /**
     * 本地获取数据点
     * @param device    设备信息
     * @param callback 回调函数
     */
    public void getDataPointLocal(XLinkCoreDevice device,
            Callback<List<XLinkCoreDataPoint>> callback) {
        assertSdkStarted();
        int msgId = mMsgId.incrementAndGet();
        if (callback != null) {
            pushCallback(msgId, callback);
        }
        int ret = mCoreImpl.getLocalDataPoints(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device);
        if (ret < 0 && callback != null) {
            callback
                    .onFail(new XLinkCoreException("get datapoint local fail",
                    XLinkCoreErrorCode.ERROR_LOCAL_GET_DATA_POINT_FAIL, ret));
        }
    }

    /**
     * 本地获取ticket
     *
     * @param device 设备信息
     * @param callback 回调函数
     */
    public void getTicketLocal(XLinkCoreDevice device, Callback<byte[]> callback) {
        assertSdkStarted();
        int msgId = mMsgId.incrementAndGet();
        if (callback != null) {
            pushCallback(msgId, callback);
        }
        int ret = mCoreImpl.getLocalTicket(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device);
        if (ret < 0 && callback != null) {
            callback.onFail(new XLinkCoreException("get ticket local fail",
                    XLinkCoreErrorCode.ERROR_LOCAL_GET_TICKET_FAIL, ret));
        }
    }

    /**
     * 连接到云平台
     *
     * @param callback 回调函数
     */
    public void connectCloud(XLinkCoreCloudLoginOpt opt, Callback<Integer> callback) {
        assertSdkStarted();
        // The fixed id lets onCloudConnectionStateChanged find this callback when the CONNECT
        // state arrives.
        int msgId = MSG_ID_CONNECT_CLOUD;
        if (callback != null) {
            pushCallback(msgId, callback);
        }
        int ret = mCoreImpl.loginCloud(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, opt);
        if (ret < 0 && callback != null) {
            callback.onFail(new XLinkCoreException("connect cloud fail",
                    XLinkCoreErrorCode.ERROR_CLOUD_CONNECT_CLOUD_FAIL, ret));
        }
    }

    /**
     * 断开云端连接
     *
     * @param callback 回调函数
     */
    public void disconnectCloud(Callback<Integer> callback) {
        assertSdkStarted();
        int msgId = MSG_ID_DISCONNECT_CLOUD;
        if (callback != null) {
            pushCallback(msgId, callback);
        }
        int ret = mCoreImpl.disconnectCloud(mXLinkCoreXLinkMQTTClient.getInstanceId(),msgId);
        if (ret < 0 && callback != null) {
            callback.onFail(new XLinkCoreException("disconnect cloud fail",
                    XLinkCoreErrorCode.ERROR_CLOUD_DISCONNECT_CLOUD_FAIL, ret));
        }
    }

    /**
     * 取消云端重连等待, 对应方法connectCloud()
     *
     * @param callback 回调
     */
    public void cancelCloudConnectionRetryWaiting(Callback<Integer> callback) {
        assertSdkStarted();
        int msgId = mMsgId.incrementAndGet();
        // No callback is stored here; the result is decided synchronously. A positive return
        // succeeds with the client instance id, and zero or negative fails. For example, a return
        // of 0 fails with code 0.
        int ret = mCoreImpl.cancelCloudConnectionRetryWaiting(mXLinkCoreXLinkMQTTClient.getInstanceId(),msgId);
        if (ret > 0 && callback != null) {
            callback.onSuccess(mXLinkCoreXLinkMQTTClient.getInstanceId());
        }else if(callback!=null){
            callback.onFail(new XLinkCoreException("cancel cloud connection retry waiting fail",
                    XLinkCoreErrorCode.ERROR_CLOUD_CONNECT_CLOUD_FAIL, ret));
        }
    }

    /**
     * 云端打开会话
     *
     * @param device 设备信息
     * @param callback 回调函数
     */
    public void openSessionCloud(XLinkCoreDevice device, Callback<XLinkCoreDevice> callback) {
        assertSdkStarted();
        int msgId = mMsgId.incrementAndGet();
        if (callback != null) {
            pushCallback(msgId, callback);
        }
        int ret = mCoreImpl.openCloudSession(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device);
        if (ret < 0 && callback != null) {
            callback.onFail(new XLinkCoreException("open cloud session fail",
                    XLinkCoreErrorCode.ERROR_CLOUD_DEVICE_OPEN_SESSION_FAIL, ret));
        }
    }

    /**
     * 云端关闭会话
     *
     * @param device 设备信息
     * @param callback 回调函数
     */
    public void closeSessionCloud(XLinkCoreDevice device, Callback<XLinkCoreDevice> callback) {
        assertSdkStarted();
        int msgId = mMsgId.incrementAndGet();
        if (callback != null) {
            pushCallback(msgId, callback);
        }
        int ret = mCoreImpl.closeCloudSession(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device);
        if (ret < 0 && callback != null) {
            callback.onFail(new XLinkCoreException("close cloud session fail",
                    XLinkCoreErrorCode.ERROR_CLOUD_DEVICE_CLOSE_SESSION_FAIL, ret));
        }
    }

    /**
     * 云端订阅设备
     *
     * @param device 设备信息
     * @param callback 回调函数
     */
    public Task subscribeDevice(XLinkCoreDevice device, Callback<Integer> callback) {
        assertSdkStarted();
        int msgId = mMsgId.incrementAndGet();
        if (callback != null) {
            pushCallback(msgId, callback);
        }
        // The result arrives later through onCloudSubscribeResult under this msgId.
        Task task = mCoreImpl.subscribeDevice(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device);

        if (task == null && callback != null) {
            callback.onFail(new XLinkCoreException("subscribe device fail",
                    XLinkCoreErrorCode.ERROR_CLOUD_SUBSCRIBE_DEVICE_FAIL, -1));
        }
        return task;
    }

    /**
     * 云端发送指令设置数据点
     *
     * @param device      设备信息
     * @param dataPointList 数据点
     * @param callback    回调函数
     */
    public void setDataPointCloud(XLinkCoreDevice device,
            List<XLinkCoreDataPoint> dataPointList,
            Callback<XLinkCoreDevice> callback) {
        assertSdkStarted();
        int msgId = mMsgId.incrementAndGet();
        if (callback != null) {
            pushCallback(msgId, callback);
        }
        int ret = mCoreImpl.setCloudDataPoints(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device, dataPointList);
        if (ret < 0 && callback != null) {
            callback
                    .onFail(new XLinkCoreException("set datapoint cloud fail",
                    XLinkCoreErrorCode.ERROR_CLOUD_SET_DATA_POINT_FAIL, ret));
        }
    }

    /**
     * 云端获取数据点
     *
     * @param device    设备信息
     * @param callback  回调函数
     */
    public void getDataPointCloud(XLinkCoreDevice device, Callback<List<XLinkCoreDataPoint>> callback) {
        assertSdkStarted();
        int msgId = mMsgId.incrementAndGet();
        if (callback != null) {
            pushCallback(msgId, callback);
        }
        int ret = mCoreImpl.getCloudDataPoints(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device);
        if (ret < 0 && callback != null) {
            callback.onFail(new XLinkCoreException("get datapoint cloud fail",
                    XLinkCoreErrorCode.ERROR_CLOUD_GET_DATA_POINT_FAIL, ret));
        }
    }

    /**
     * 云端获取ticket
     *
     * @param device 设备信息
     * @param callback 回调函数
     */
    public void getTicketCloud(XLinkCoreDevice device, Callback<byte[]> callback) {
        assertSdkStarted();
        int msgId = mMsgId.incrementAndGet();
        if (callback != null) {
            pushCallback(msgId, callback);
        }
        int ret = mCoreImpl.getCloudTicket(mXLinkCoreXLinkMQTTClient.getInstanceId(), msgId, device);
        if (ret < 0 && callback != null) {
            callback.onFail(new XLinkCoreException("get ticket cloud fail",
                    XLinkCoreErrorCode.ERROR_CLOUD_GET_TICKET_FAIL, ret));
        }
    }

    /**
     * 向MQTT服务器订阅某个topic
     *
     * @param topic 客户端topic名称
     * @param qosLevel Qos等级
     * @param callback 回调函数
     */
    public void subscribeMqttTopic(String topic, QosLevel qosLevel, Callback callback) {
        assertSdkStarted();
    }

    /**
     * 取消订阅某个topic
     *
     * @param topic 客户端topic名称
     * @param callback 回调函数
     */
    public void unsubscribeMqttTopic(String topic, Callback callback) {
        assertSdkStarted();
    }

    /**
     * 发送mqtt消息到服务器
     *
     * @param mqttMessage mqtt消息
     * @param callback 回调函数
     */
    public void publishMqttMessage(XLinkCoreMQTTMessage mqttMessage, Callback callback) {
        assertSdkStarted();
    }

    /**
     * SDK是否已启动
     *
     * @return true为已启动,反之为false
     */
    public boolean isStarted() {
        // Reflects whether start has completed without a following stop; clean does not change it.
        return mStarted;
    }

    /**
     * cache当前局域网中连接MQTT Broker的设备列表
     */
    public List<XLinkCoreDevice> getConnectedDevices(){
        // Returns the live copy-on-write list rather than a copy. Callers iterate a snapshot, but
        // any change they make alters the SDK's own list.
        return this.mConnectedDevices;
    }

    /**
     * 是否开启MQTT输出log
     */
    public static void debugMQTT(boolean debugEnable){
        // Static switches on the MQTT task classes, so they take effect without an SDK instance.
        MqttClientTask.debugEnabled = debugEnable;
        MqttRequestTask.debugLogging = debugEnable;
    }

    /**
     * 是否开启加密输出log
     */
    public static void debugEncryption(boolean debugEnable){
        // Also static, and effective before or after start.
        AesHelper.logEnabled = debugEnable;
    }



    /**
     * Holder-class idiom: the instance is created on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final XLinkCoreSDK instance = new XLinkCoreSDK();
    }

    /**
     * Listener with no-op methods, except that connection changes are logged. Extend it and
     * override only the events of interest.
     */
    public static class SimpleListener implements Listener {

        @Override
        public void onDeviceConnectionStateChanged(XLinkCoreLocalConnectionState state,
                XLinkCoreDevice deviceInfo) {
            // Any state other than CONNECTED is logged as "other".
            XLog.d(TAG,"onDeviceStateChanged: " + ByteUtil.bytesToHex(deviceInfo.getMac()) + " -> "
                    + (state == XLinkCoreLocalConnectionState.CONNECTED ? "connected" : "other"));
            XLog.d(TAG,"device info: " + deviceInfo.toString());

        }


        @Override
        public void onDeviceCloudSessionStateChanged(XLinkCoreCloudSessionState state,
                XLinkCoreDevice deviceInfo) {

        }

        @Override
        public void onDeviceLocalSessionStateChanged(XLinkCoreLocalSessionState state, XLinkCoreDevice device) {

        }

        @Override
        public void onEventNotify(XLinkCoreEventNotify notify) {

        }

        @Override
        public void onSysEvent(XLinkCoreSysEvent xLinkCoreSysEvent) {

        }

        @Override
        public void onDataPointUpdateLocal(XLinkCoreDevice deviceInfo,
                List<XLinkCoreDataPoint> dataPoints) {

        }

        @Override
        public void onDataPointUpdateCloud(XLinkCoreDevice deviceInfo,
                List<XLinkCoreDataPoint> dataPoints) {

        }

        @Override
        public void onCloudStateChanged(XLinkCoreCloudConnectionState state, int res) {

        }

    }



    /**
     * Each request resolves its callback through onSuccess or onFail, either immediately when the
     * engine rejects the request or later from the engine listener.
     */
    public interface Callback<T> {
        void onSuccess(T result);
        void onFail(XLinkCoreException exception);
    }

    /**
     * Receives unsolicited state changes and data pushes. Methods are called on the thread that
     * delivers the engine event or the fetch result.
     */
    public interface Listener {

        /**
         * 设备局域网连接状态改变
         *
         * @param state      新状态
         * @param deviceInfo 设备信息
         */
        void onDeviceConnectionStateChanged(XLinkCoreLocalConnectionState state,
                XLinkCoreDevice deviceInfo);

        /**
         * 设备本地会话状态改变
         *
         * @param state 新状态
         * @param device 设备信息
         */
        void onDeviceLocalSessionStateChanged(XLinkCoreLocalSessionState state, XLinkCoreDevice device);

        /**
         * 设备云端会话状态改变
         *
         * @param state      新状态
         * @param deviceInfo 设备信息
         */
        void onDeviceCloudSessionStateChanged(XLinkCoreCloudSessionState state,
                XLinkCoreDevice deviceInfo);

        /**
         * 云服务状态改变
         *
         * @param state        新状态
         * @param cloudErrCode 错误码
         */
        void onCloudStateChanged(XLinkCoreCloudConnectionState state, int cloudErrCode);

        /**
         * 设备事件通知
         *
         * @param eventNotify 设备事件
         */
        void onEventNotify(XLinkCoreEventNotify eventNotify);
        /**
         * 系统事件
         *
         * @param xLinkCoreSysEvent 系统事件
         */
        void onSysEvent(XLinkCoreSysEvent xLinkCoreSysEvent);



        /**
         * 本地数据点更新
         *
         * @param device 设备信息
         */
        void onDataPointUpdateLocal(XLinkCoreDevice device, List<XLinkCoreDataPoint> property);

        /**
         * 云端数据点更新
         *
         * @param device 设备信息
         */
        void onDataPointUpdateCloud(XLinkCoreDevice device, List<XLinkCoreDataPoint> property);
    }

    /**
     * Looks the client up in the local broker by the device's IP and port. It counts as connected
     * only if the broker entry also has a handler.
     */
    public boolean isDeviceLocalClientConnected(XLinkCoreDevice device) {
        if (device == null) {
            return false;
        }
        String ip = device.getDeviceIp();
        int port = device.getDevicePort();
        LocalMqttBroker.ConnectedClient client = LocalMqttBroker.getInstance().findClient(ip, port);
        return client != null && client.getHandler() != null;
    }

    public void disconnectDeviceLocalClient(XLinkCoreDevice device) {
        if (device != null) {
            String ip = device.getDeviceIp();
            int port = device.getDevicePort();
            LocalMqttBroker.ConnectedClient client = LocalMqttBroker.getInstance().findClient(ip, port);
            if (client != null && client.getHandler() != null) {
                // Disconnects through the broker handler. The resulting DISCONNECTED event, if the
                // engine reports one, cleans up the connected list.
                client.getHandler().disconnect();
            }
        }
    }

    public XLinkCoreXLinkMQTTClient getCoreXLinkMQTTClient() {
        return mXLinkCoreXLinkMQTTClient;
    }

    public boolean isConnectedClientExist(XLinkCoreDevice device) {
        if (device != null) {
            // Matches by device through the broker, not by IP and port, so it may find a client
            // that the IP and port lookups miss.
            return LocalMqttBroker.getInstance().findClientForDevice(device) != null;
        }
        return false;
    }

    public void disconnectAllClient() {
        // Closes every client held by the local broker, regardless of device.
        LocalMqttBroker.getInstance().closeAllClients();
    }

    public void disconnectMQTTClient(XLinkCoreDevice device) {
        if (device == null) {
            return;
        }

        String ip = device.getDeviceIp();
        int port = device.getDevicePort();
        XLog.d(TAG, "disconnectMQTTClient: device=" + ByteUtil.bytesToHex(device.getMac())
                + "[ip:port] = " + device.getClientInfo());

        // Same lookup and disconnect as disconnectDeviceLocalClient, with a log line first.
        LocalMqttBroker.ConnectedClient client = LocalMqttBroker.getInstance().findClient(ip, port);
        if(client != null && client.getHandler() != null){
            client.getHandler().disconnect();
        }
    }

    /**
     * The client info string serves as the key for the fetch cache; a null device gives null.
     */
    private String getClientUnionTag(XLinkCoreDevice device){
        if(device == null){
            return null;
        }
        return device.getClientInfo();
    }
    private boolean isClientGettingInfo(String tag){
        // Presence of a key, not the task's state, decides whether a fetch is counted as running.
        return mInfoTaskCacheMap.containsKey(tag);
    }

    private void startGetClientDeviceInfo(XLinkCoreDevice device, String unionTag){
        if(device == null){
            return ;
        }
        // Uses the private single-argument overload, which wires the success and retry handling.
        Task task = getDeviceInfo(device);
        // A null task is not cached, so the next CONNECTED event for this client will try again.
        if(task != null){
            mInfoTaskCacheMap.put(unionTag, task);
        }
    }

    private void stopGetClientDeviceInfo(String unionTag){
        Task task = mInfoTaskCacheMap.get(unionTag);
        if(task != null){
            task.cancel();
            mInfoTaskCacheMap.remove(unionTag);
        }
    }

    private void stopAllGetClientDeviceInfo(){
        // Cancels each cached task and then clears the map. The ConcurrentHashMap values view
        // tolerates entries removed by callbacks during the loop.
        Collection<Task> tasks = mInfoTaskCacheMap.values();
        for(Task task : tasks){
            if(task != null) {
                task.cancel();
            }
        }
        mInfoTaskCacheMap.clear();
    }

    private void notifyDeviceLocalConnectedStateChanged(XLinkCoreLocalConnectionState state, XLinkCoreDevice device){
        if(mListeners != null){
            // Listeners are called in registration order; null entries are skipped.
            for(Listener l : mListeners){
                if(l != null){
                    l.onDeviceConnectionStateChanged(state, device);
                }
            }
        }
    }

    public void addCoreSDKListener(Listener listener) {
        // Duplicates are rejected by equality, so each listener is notified at most once per
        // event.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeCoreSDKListener(Listener listener) {
        mListeners.remove(listener);
    }

    private Task getDeviceInfo(XLinkCoreDevice device){
        // Without an IP there is no broker client to match later, so no fetch is started.
        if(device == null || StringUtil.isEmpty(device.getDeviceIp())){
            return null;
        }

        final String unionTag = getClientUnionTag(device);
        final String ip = device.getDeviceIp();
        final int port = device.getDevicePort();

        // Goes through the public overload, so the message id and callback routing are the same as
        // for external callers, and the result returns through onLocalDeviceInfoResult.
        Task task = XLinkCoreSDK.getInstance().getDeviceInfo(device, new Callback<XLinkCoreDeviceInfo>() {
            @Override
            public void onSuccess(XLinkCoreDeviceInfo deviceInfo) {
                XLog.d(TAG, "success get [ip:port] = [" + ip + ":" + port +
                        "] \ndeviceInfo = " + deviceInfo);
                // An equal device already listed with a different IP or port is treated as the
                // same client reconnecting. For example, an entry on port 50001 followed by a
                // fetch from port 50002 is removed and reported DISCONNECTED before the new entry
                // is reported CONNECTED.
                final int pos = mConnectedDevices.indexOf(device);
                if(pos != -1){  //the same client may have different port and need to remove the old data
                    XLinkCoreDevice oldDevice = mConnectedDevices.get(pos);
                    if(!ip.equals(oldDevice.getDeviceIp()) || port != oldDevice.getDevicePort()){
                        mConnectedDevices.remove(oldDevice);
                        XLog.d(TAG, "exist old devices: " + oldDevice.toString());
                        notifyDeviceLocalConnectedStateChanged(XLinkCoreLocalConnectionState.DISCONNECTED, oldDevice);
                    }
                }
                // If an equal device with the same IP and port is already listed, it is not added
                // twice, but listeners still receive CONNECTED again.
                if(!mConnectedDevices.contains(device)){
                    mConnectedDevices.add(device);
                }
                // The cache entry is cleared so that a later CONNECTED event can start a new
                // fetch.
                mInfoTaskCacheMap.remove(unionTag);
                notifyDeviceLocalConnectedStateChanged(XLinkCoreLocalConnectionState.CONNECTED, device);
            }

            @Override
            public void onFail(XLinkCoreException exception) {
                // Removed first so that the retry below can cache its own task under the same tag.
                mInfoTaskCacheMap.remove(unionTag);
                Throwable throwable = exception.getSrcThrowable();
                // A cancelled fetch, as from stopGetClientDeviceInfo, ends here without a retry.
                if(throwable != null && throwable instanceof CancellationException){
                    return ;
                }
                //retry while the client is still connected
                LocalMqttBroker.ConnectedClient client = LocalMqttBroker.getInstance().findClient(ip, port);
                if(client != null && client.getHandler() != null){
                    // Each failure starts a new attempt at once, with no delay or attempt count,
                    // for as long as the broker still lists the client with a handler.
                    startGetClientDeviceInfo(device, getClientUnionTag(device));
                    XLog.d(TAG, "[ip:port] = [" + ip + ":" + port + "]," +
                            "client for getting device fail and try restart getting again");
                } else {
                    XLog.d(TAG, "[ip:port] = [" + ip + ":" + port + "]," +
                            "client not exist and do nothing");
                }
            }
        });
        return task;
    }
}
