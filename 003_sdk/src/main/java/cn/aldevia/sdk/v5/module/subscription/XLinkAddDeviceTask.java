/*
 * Runs a retrying, time-limited flow that subscribes one device for the current user and sets that
 * device as the task result once a connection to it has been requested. Each attempt first checks
 * whether the device is already connected locally. If it is, and no native subscription is wanted,
 * the task reuses or creates a pairing, opens a local session, optionally subscribes, and
 * connects. Otherwise it listens for UDP broadcasts and cloud pushes: a matching device that
 * advertises support is sent a cloud-issued sub code over the LAN, and the cloud report carrying
 * that same sub code supplies the pairing id, key and device id. The fields state, currentTask,
 * stopped, addingInProgress and subCode are shared by these callbacks and the timer fallback, and
 * onStop unregisters every listener and cancels the running tasks.
 */
package cn.aldevia.sdk.v5.module.subscription;

import cn.aldevia.restful.api.app.DeviceApi;
import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.advertiser.ProductFilterHandler;
import cn.aldevia.sdk.core.advertiser.XLinkAdvertiser;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.packet.tlv.TlvDeviceNotify;
import cn.aldevia.sdk.core.java.packet.tlv.TlvSubCodeState;
import cn.aldevia.sdk.core.java.cloud.XLinkCloudRequestSubCodeTask;
import cn.aldevia.sdk.core.java.inner.CoreDeviceHelper;
import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceManager;
import cn.aldevia.sdk.core.java.local.XLinkLocalOpenSessionTask;
import cn.aldevia.sdk.core.java.local.XLinkLocalSendSubCodeTask;
import cn.aldevia.sdk.core.java.model.cloud.ReportPacket;
import cn.aldevia.sdk.core.java.mqtt.CloudMQTTClientManager;
import cn.aldevia.sdk.core.java.mqtt.XLinkMqttManager;
import cn.aldevia.sdk.core.java.mqtt.CloudPushListener;
import cn.aldevia.sdk.core.java.xlinkpro.XLinkUdpServerManager;
import cn.aldevia.sdk.core.java.xlinkpro.XLinkUdpDataListener;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCoreLocalConnectionState;
import cn.aldevia.sdk.core.model.XLinkCoreOpenLocalSessionResult;
import cn.aldevia.sdk.core.model.XLinkCorePairingOpt;
import cn.aldevia.sdk.core.model.XLinkCorePairingResult;
import cn.aldevia.sdk.core.model.XLinkCoreSubCode;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.RetryUntilTimeoutTask;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListenerAdapter;
import cn.aldevia.sdk.v5.listener.XLinkCloudListener;
import cn.aldevia.sdk.v5.manager.CloudConnectionState;
import cn.aldevia.sdk.v5.manager.XLinkCloudConnectionManager;
import cn.aldevia.sdk.v5.manager.XLinkDataPointManager;
import cn.aldevia.sdk.v5.manager.XLinkDeviceManager;
import cn.aldevia.sdk.v5.manager.XLinkUserManager;
import cn.aldevia.sdk.v5.model.EventNotify;
import cn.aldevia.sdk.v5.model.XDevice;
import cn.aldevia.sdk.v5.module.http.XLinkGetDeviceListTask;
import cn.aldevia.sdk.v5.module.main.XLinkSDK;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;

import org.jetbrains.annotations.NotNull;

/**
 * Result type is the added XDevice; onRetry below decides which errors end the whole task rather
 * than starting another attempt.
 */
public class XLinkAddDeviceTask extends RetryUntilTimeoutTask<XDevice> {
    private static final String TAG = "XLinkAddDeviceTask";
    /**
     * Flow states kept in state. Only STATE_IDLE and STATE_WAIT_CLOUD are ever compared against;
     * the other values only appear in the log written by cancelCurrentTask.
     */
    private static final byte STATE_IDLE = 0x00;
    private static final byte STATE_WAIT_CLOUD = 0x01;
    private static final byte STATE_REQUEST_SUB_CODE = 0x02;
    private static final byte STATE_SEND_SUB_CODE = 0x03;
    private static final byte STATE_WAIT_RESULT = 0x04;
    private static final byte STATE_CHECK_SUBSCRIPTION = 0x05;
    private static final byte STATE_PAIRING = 0x10;
    private static final byte STATE_OPEN_SESSION = 0x20;
    private static final byte STATE_SUBSCRIBING = 0x30;

    /**
     * Used only inside chooseSubscriptionWay to pick between the direct local path (doAddDevice)
     * and the discovery path (startDiscovery).
     */
    private static final int SUBSCRIPTION_WAY_CONNECTED = 0x259;
    private static final int SUBSCRIPTION_WAY_DISCOVER = 0x25a;

    /**
     * onDeviceMatched requests a sub code only while this is STATE_IDLE, so further broadcasts
     * from the same device do not start parallel requests.
     */
    private byte state = STATE_IDLE ;
    /**
     * The pairing, open-session or subscribe task in flight, kept so cancelCurrentTask and
     * doSubscribe can cancel it; the pairing and subscribe callbacks set it back to null when they
     * finish.
     */
    private Task currentTask;

    private XDevice device;
    /**
     * requestSubCode replaces an empty pinCode with ProtocolConstant.XLINK_MAGIC, and the same
     * array is then used for pairing and for sending the sub code.
     */
    private byte[] pinCode,ticket;
    /**
     * Sub code last sent to the device. SubscriptionResultListener only accepts cloud reports
     * whose payload equals it, and requestSubCode resets it to null before asking for a new one.
     */
    private byte[] subCode = null;
    /**
     * Saved while waiting for the cloud connection, so CloudStateListener can resume
     * requestSubCode with the same device IP.
     */
    private String pendingTargetIp = null;
    /**
     * Counts resends of the current sub code; it is reset to 0 each time the cloud issues a new
     * sub code.
     */
    private int sendRetryCount;
    /**
     * Set in onStart and used to work out how much of the total timeout remains for the sub code's
     * expiry.
     */
    private long startTime = 0L;
    /**
     * Runs CheckSubscriptionResultTask once; onStop cancels it and sets it to null.
     */
    private Timer timer = new Timer();
    /**
     * Cloud device-list query started by checkSubscriptionState, kept so onStop can cancel it
     * while it is still running.
     */
    private Task deviceListTask;

    /**
     * Stops doAddDevice from running twice for one connection; only the DISCONNECTED event for
     * this device clears it.
     */
    private boolean addingInProgress;
    /**
     * Checked at the start of doPair and doOpenLocalSession so their retry chains end after onStop
     * or a disconnect; a later CONNECTED event for the device clears it again.
     */
    private boolean stopped;
    // 绑定之前清除配对缓存
    private boolean clearCache;
    // 是否需要订阅
    private boolean needSubscription;
    // 是否连接局域网
    private final boolean connectLocal;

    /**
     * Copies the builder options. device may still be null at this point; execute rejects that
     * case.
     */
    private XLinkAddDeviceTask(Builder builder){
        super(builder);

        pinCode = builder.pinCode;
        ticket = builder.ticket;
        clearCache = builder.clearCache;
        connectLocal = builder.connectLocal;

        device = builder.device;

        needSubscription = builder.needSubscription;
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    /**监听设备连接成功自动调用doAddDevice*/
    private XLinkCoreSDK.Listener coreSdkListener = null;
    private XLinkUdpDataListener udpDataListener = null;
    private CloudPushListener cloudPushListener = null;
    private XLinkCloudListener cloudListener = null;

    /**
     * Listener instances are created only once, so onStop removes the same object that was added
     * here.
     */
    @Override
    public void onStart(Task<XDevice> task) {
        super.onStart(task);
        if (coreSdkListener == null) {
            coreSdkListener = new DeviceStateListenerImpl();
        }
        XLinkCoreSDK.getInstance().addCoreSDKListener(coreSdkListener);
        startTime = System.currentTimeMillis();
        // Schedules the cloud fallback check 5 s before the overall deadline. With the default
        // total timeout of 45000 ms it runs at 40000 ms; a total of 5000 ms or less schedules
        // nothing.
        int delay = getTotalTimeout() - 5000;
        if (delay > 0) {
            XLog.d(TAG, "check subscription result delay = " + delay);
            timer.schedule(new CheckSubscriptionResultTask(), delay);
        }
    }

    /**
     * Runs each attempt. A null device fails with DEVICE_FAIL_DEVICE_NOT_EXIST, which onRetry
     * treats as non-retryable, so the task ends. Otherwise state goes back to STATE_IDLE so
     * discovery can request a sub code again, the local core device info is refreshed, and a path
     * is chosen.
     */
    public void execute() throws Exception {
        if (device == null) {
            setError(new XLinkCoreException("xDevice is null", XLinkErrorCodes.DEVICE_FAIL_DEVICE_NOT_EXIST));
            return;
        }
        state = STATE_IDLE;
        XLinkDeviceManager.getInstance().updateLocalCoreDeviceInfo(device);
        chooseSubscriptionWay();
    }


    /**
     * Registers the UDP and cloud push listeners before asking the advertiser to discover, so
     * replies that come back at once are already handled.
     */
    private void startDiscovery() {
        if (udpDataListener == null) {
            udpDataListener = new DeviceDiscoverListener(device.getMacAddress(), device.getProductId());
        }
        if(cloudPushListener == null){
            cloudPushListener = new SubscriptionResultListener();
        }
        XLinkUdpServerManager.getInstance().addUdpDataListener(udpDataListener);
        CloudMQTTClientManager.getInstance().addPushListener(cloudPushListener);
        XLinkAdvertiser.getInstance().discoverDevice(device.getMacAddress(),device.getProductId());
    }

    /**
     * Asks the cloud for a sub code for this device and pushes it to targetIp. If the cloud is not
     * connected, it parks in STATE_WAIT_CLOUD until CloudStateListener calls it again.
     */
    private void requestSubCode(@NotNull final String targetIp) {
        if (XLinkCloudConnectionManager.getInstance().isCloudConnected()) {
            state = STATE_REQUEST_SUB_CODE;
            // 未设置PIN CODE时使用默认值
            if (ByteUtil.isEmpty(pinCode)) {
                pinCode = ProtocolConstant.XLINK_MAGIC;
            }
            XLog.d(TAG, "do request sub code for device:" + device.getDeviceTag());
            // The expiry in whole seconds is what remains of the total timeout. For example, a
            // total of 45000 ms with 12000 ms elapsed gives (45000 - 12000) / 1000 = 33.
            int remainingSeconds = (int)((getTotalTimeout() - (System.currentTimeMillis() - startTime))/1000);
            // Cleared so that reports for an earlier sub code no longer match while the new one is
            // pending.
            this.subCode = null;
            // 请求SubCode
            TaskListenerAdapter<XLinkCoreSubCode> taskListener = new TaskListenerAdapter<XLinkCoreSubCode>() {
                @Override
                public void onComplete(Task<XLinkCoreSubCode> task, XLinkCoreSubCode result) {
                    XLog.d(TAG,null,"request subCode successfully and try send subCode to device,subcode = ",ByteUtil.bytesToHex(result.getSubCode()));
                    sendRetryCount = 0;
                    sendSubCode(targetIp, result.getSubCode(), result.getExpiredTime());
                }

                @Override
                public void onError(Task<XLinkCoreSubCode> task, Throwable error) {
                    XLinkCoreException e = XLinkErrorCodeHelper.wrapXLinkCoreException(error);
                    XLog.d(TAG,null,"do request subcode fail ",e.toString());
                    // On a timeout it calls requestSubCode again, which rechecks the cloud
                    // connection and recomputes the remaining seconds; any other error ends this
                    // attempt.
                    if (e.getErrorCode() == XLinkErrorCodes.TASK_TIMEOUT) {
                        requestSubCode(targetIp);
                    } else {
                        setError(e);
                    }
                }
            };

            // Each request has its own 5000 ms timeout, separate from the task's total timeout.
            Task requestSubCodeTask = XLinkCloudRequestSubCodeTask.newBuilder().setMacAddress(device.getMacAddress())
                    .setProductId(device.getProductId())
                    .setPinCode(pinCode)
                    .setUserId(XLinkUserManager.getInstance().getUid())
                    .setExpiredTime(remainingSeconds)
                    .setTimeout(5000)
                    .setListener(taskListener)
                    .build();
            XLinkSDK.startTask(requestSubCodeTask);
        } else {
            // 没有云连接，先监听云状态，再请求subCode
            XLog.d(TAG, "request subCode but CM disconnected and waiting for CM connected");
            if (cloudListener == null) {
                cloudListener = new CloudStateListener();
            }
            // The listener only acts while state is STATE_WAIT_CLOUD, which is set right after
            // this.
            XLinkCloudConnectionManager.getInstance().addCloudListener(cloudListener);
            state = STATE_WAIT_CLOUD;
            pendingTargetIp = targetIp;
        }
    }

    /**
     * Sends the sub code to the device over the LAN. A timeout or a decrypt failure resends the
     * same code; anything else ends the attempt.
     */
    private void sendSubCode(@NotNull final String targetIp, @NotNull final byte[] subCode, final int expiredTime) {
        state = STATE_SEND_SUB_CODE;
        this.subCode = subCode;
        XLog.d(TAG,null,"do send sub code ",ByteUtil.bytesToHex(subCode)," to device "+device.getMacAddress());
        TaskListenerAdapter<Boolean> taskListener = new TaskListenerAdapter<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task, Boolean result) {
                XLog.d(TAG,"send subCode successfully and waiting for CM pushes result");
                // Success only means the device accepted the code. The outcome arrives later
                // through SubscriptionResultListener or a sub-code state packet handled by
                // DeviceDiscoverListener.
                state = STATE_WAIT_RESULT;
            }

            @Override
            public void onError(Task<Boolean> task, Throwable error) {
                XLinkCoreException e = XLinkErrorCodeHelper.wrapXLinkCoreException(error);
                int errorCode = e.getErrorCode();
                // 以下错误码最多重试3次
                if (errorCode == XLinkErrorCodes.TASK_TIMEOUT || errorCode == XLinkErrorCodes.SEND_SUBCODE_LOCAL_FAIL_DECRYPT) {
                    // Allows three resends after the first send. The count goes 0, 1, 2 and a
                    // resend follows each of those; a failure at 3 falls through to setError, so
                    // the code is sent at most four times.
                    if (sendRetryCount < 3) {
                        XLog.d(TAG,null,"send subCode timeout and try send again with error:",e.toString());
                        sendRetryCount++;
                        sendSubCode(targetIp, subCode, expiredTime);
                        return;
                    } else {
                        XLog.d(TAG,"send subCode retry count reach limit and no more try");
                    }
                }
                setError(e);
            }
        };
        Task sendSubCodeTask = XLinkLocalSendSubCodeTask.newBuilder().setPinCode(pinCode).setTargetIp(targetIp)
                .setSubCode(subCode).setExpiredTime(ByteUtil.intSubLastShort(expiredTime)).setListener(taskListener).build();
        XLinkSDK.startTask(sendSubCodeTask);
    }

    /**
     * Removes the stored pairing keyed by the device's MAC address.
     */
    private void clearPairingCache() {
        XLinkCoreDeviceManager.getInstance().removePairing(device.getMacAddress());
    }


    /**
     * A device that is not connected always goes through discovery. A connected device goes
     * through discovery only when bit 0 of its supported-subscription flag is set and
     * needSubscription is true. For example, flag 1 with needSubscription true gives DISCOVER,
     * while flag 0 or needSubscription false gives CONNECTED and calls doAddDevice directly.
     */
    private void chooseSubscriptionWay(){
        if (clearCache) {
            XLog.d(TAG,null,device.getDeviceTag(),"clear pairing cache before add device");
            clearPairingCache();
        }
        int subscriptionWay = 0;
        if (XLinkCoreDeviceManager.getInstance().isDeviceConnected(device.getDeviceTag())) {
            XLog.d(TAG,device.getDeviceTag()+" find the device client connected and try add device ");
            // 先判断原生订阅流程。
            if ((device.getSupportedSubscriptionFlag() & 1) > 0
                    && needSubscription) {
                subscriptionWay = SUBSCRIPTION_WAY_DISCOVER;
            } else {
                subscriptionWay = SUBSCRIPTION_WAY_CONNECTED;
            }
        } else {
            subscriptionWay = SUBSCRIPTION_WAY_DISCOVER;
        }
        XLog.d(TAG,null,"process subscription way in ", subscriptionWay, " with subscription=", needSubscription
                , " connectLocal=", connectLocal);
        if (subscriptionWay == SUBSCRIPTION_WAY_CONNECTED) {
            doAddDevice();
        } else if (subscriptionWay == SUBSCRIPTION_WAY_DISCOVER) {
            startDiscovery();
        }
    }
    /**
     * Entry to the local path. It is called from chooseSubscriptionWay and again whenever the
     * device reports CONNECTED.
     */
    private void doAddDevice() {
        if (addingInProgress) {
            XLog.e(TAG,null,device.getDeviceTag(),"device already adding operation and didn't disconnect, don't try add again");
            return;
        }
        addingInProgress = true;
        XLog.d(TAG,"doAddDevice:" + device.getDeviceTag());
        // A valid pairing skips straight to opening the session; otherwise the device is paired
        // first.
        if (CoreDeviceHelper.isPairingSessionValid(device.getMacAddress())) {
            // 直接进行下一步
            XLog.d(TAG,"paired,now do open session");
            doOpenLocalSession(device);
        } else {
            // 重新绑定
            XLog.d(TAG,"unpaired, now do pair");
            doPair(device);
        }
    }

    /**
     * 添加流程
     * 1.绑定
     * 2.建立session
     * 3.订阅，获取设备id
     * 4.连接设备
     */
    private void doPair(final XDevice device) {
        // Pairs using the ticket and pin code, then opens a session. Returns without doing
        // anything once stopped is set, which is what ends the retry loop in onFail.
        if (stopped) {
            XLog.i(TAG, "stop trying : doPair");
            return;
        }
        state = STATE_PAIRING;
        XLinkCorePairingOpt opt = new XLinkCorePairingOpt();
        opt.setTicket(ticket);
        opt.setPinCode(pinCode);
        currentTask = XLinkCoreSDK.getInstance().pairDevice(device, opt, new XLinkCoreSDK.Callback<XLinkCorePairingResult>() {

            @Override
            public void onSuccess(XLinkCorePairingResult result) {
                XLog.d(TAG,"doPair success: " + result);
                currentTask = null;
                doOpenLocalSession(device);
            }

            @Override
            public void onFail(XLinkCoreException e) {
                XLog.e(TAG,"doPair fail: " + e);
                currentTask = null;
                // Device-not-ready and pairing-limit errors end the attempt; onRetry also lists
                // both as non-retryable. Every other failure calls doPair again right away.
                switch (e.getErrorCode()) {
                    case XLinkErrorCodes.PAIRING_HANDSHAKE_LOCAL_FAIL_DEVICE_NOT_READY:
                    case XLinkErrorCodes.PAIRING_LOCAL_FAIL_REACH_PAIRING_LIMIT:
                        setError(e);
                        return;
                }
                doPair(device);
            }
        });
        // A null task from pairDevice is reported as ERROR_OPERATION_NOT_SUPPORTED with the
        // message that the core SDK is not started.
        if (currentTask == null) {
            setError(new XLinkCoreException("XLinkCoreSDK isn't started", XLinkErrorCodes.ERROR_OPERATION_NOT_SUPPORTED));
        }
    }

    /**
     * Reuses a valid session if one exists. Otherwise it starts an open-session task whose
     * listener decides whether to subscribe, re-pair or retry.
     */
    private void doOpenLocalSession(final XDevice device) {
        if (stopped) {
            XLog.i(TAG, "stop trying : doOpenLocalSession");
            return;
        }
        state = STATE_OPEN_SESSION;
        // Whether the session is valid or was just opened, the next step is doSubscribe when
        // needSubscription is true and connectDevice otherwise.
        if (CoreDeviceHelper.isSessionValid(device.getDeviceTag())) {
            // 直接进行下一步
            if (needSubscription) {
                doSubscribe(device);
            } else {
                connectDevice(device);
            }
        } else {
            currentTask = XLinkLocalOpenSessionTask.newBuilder()
                    .setCoreDevice(device)
                    .setListener(new OpenSessionTaskListenerImpl())
                    .build();
            XLinkSDK.startTask(currentTask);
        }
    }

    /**
     * Subscribes through the local session and stores the returned device id. On failure it either
     * ends the attempt, re-pairs, or reopens the session.
     */
    private void doSubscribe(final XDevice device) {
        XLog.d(TAG, "subscribe device begin: device = [" + device.getMacAddress() + "]");
        // Any referenced task that is not yet cancelled is cancelled before the subscribe task
        // takes its place in currentTask.
        if (currentTask != null && !currentTask.isCanceled()) {
            currentTask.cancel();
        }
        state = STATE_SUBSCRIBING;
        currentTask = XLinkCoreSDK.getInstance().subscribeDevice(device, null, new XLinkCoreSDK.Callback<Integer>() {

            @Override
            public void onSuccess(Integer deviceId) {
                XLog.d(TAG,"subscribe device success with deviceMac="+device.getMacAddress()+",deviceId="+deviceId);
                // Fetches the data point template when none is cached, passing no listener, so
                // neither its outcome nor its timing affects the flow.
                if (!XLinkDataPointManager.getInstance().hasTemplate(device.getProductId())) {
                    XLog.d(TAG, "devices has no dp template and try get dp template(ignore the result even fail)");
                    XLinkDataPointManager.getInstance().getDataPointMetaInfo(device.getProductId(), null);
                }
                currentTask = null;
                device.setDeviceId(deviceId);
                onSubscribed(device);
            }

            @Override
            public void onFail(XLinkCoreException e) {
                XLog.d(TAG, "subscribe device fail: " + e.toString());
                currentTask = null;
                boolean needRepairDevice = false;
                Throwable cause = e.getSrcThrowable();
                // A BadPaddingException as the source cause marks the session as unusable, in the
                // same way as the encrypt/decrypt session codes below.
                if (cause instanceof BadPaddingException) {
                    // 直接是解密异常时
                    needRepairDevice = true;
                }
                // These three codes end the attempt, and onRetry also stops on them; the two
                // session codes only set the re-pair flag and continue.
                switch (e.getErrorCode()) {
                    case XLinkErrorCodes.SUBSCRIBE_DEVICE_FAIL_DEVICE_INFO_INVAILD:
                    case XLinkErrorCodes.SUBSCRIBE_DEVICE_FAIL:
                    case XLinkErrorCodes.SUBSCRIBE_DEVICE_FAIL_DEVICE_MODE_LIMITED:
                        setError(e);
                        return;
                    // 以下错误码需要重新配对
                    case XLinkErrorCodes.PROTOCOL_FAIL_ENCRYPT_SESSION:
                    case XLinkErrorCodes.PROTOCOL_FAIL_DECRYPT_SESSION:
                        needRepairDevice = true;
                        break;
                }
                // Re-pairing removes only the session before calling doPair. Every other failure
                // reopens the session and keeps the pairing.
                if (needRepairDevice) {
                    XLog.e(TAG, "subscribe device fail because of decrypt so delete pairing info and try repair");
                    XLinkCoreDeviceManager.getInstance().removeSession(device.getDeviceTag());
                    doPair(device);
                } else {
                    XLog.i(TAG, "subscribe fail and exception:" + e.toString());
                    if (cause != null) {
                        cause.printStackTrace();
                    }
                    // 其他错误重新打开Session，不清空配对信息
                    doOpenLocalSession(device);
                }
            }
        });
        if (currentTask == null) {
            setError(new XLinkCoreException("XLinkCoreSDK isn't started", XLinkErrorCodes.ERROR_OPERATION_NOT_SUPPORTED));
        }
    }

    private void onSubscribed(XDevice device) {
        // connectDevice sets the result before the pairing info is uploaded.
        connectDevice(device);
        XLinkDeviceManager.getInstance().uploadDevicesPairingInfo(device.getDeviceTag());
    }

    /**
     * Starts from the connection flag already stored for the device, then sets bit 1 for
     * connectLocal and bit 2 for needSubscription. For example, a stored flag of 0 with both
     * options on gives 3. The result is set right after the connect request.
     */
    private void connectDevice(XDevice device) {
        int connectFlag = XLinkDeviceManager.getInstance().getDeviceConnectionFlag(this.device.getDeviceTag());
        if (connectLocal) {
            connectFlag |= 1;
        }
        if (needSubscription) {
            connectFlag |= 2;
        }
        XLinkDeviceManager.getInstance().connectDevice(device, connectFlag);
        setResult(device);
    }

    /**
     * The task is cancelled and the reference dropped, so the same task is never cancelled twice
     * through this method.
     */
    private void cancelCurrentTask() {
        if (currentTask != null) {
            XLog.d(TAG, null, currentTask.getTaskName(), " keeps running and does not cancelled, now try cancel it with flow state:", state);
            currentTask.cancel();
            currentTask = null;
        }
    }
    
    /**
     * Sets stopped before cancelling so that callbacks still arriving do not start new pair or
     * session steps. It also stops discovery and unregisters all four listeners.
     */
    @Override
    public void onStop(Task<XDevice> xDeviceTask, Task.Result<XDevice> result) {
        super.onStop(xDeviceTask, result);
        stopped = true;
        cancelCurrentTask();
        if (deviceListTask != null) {
            XLog.d(TAG, "checking subscribed state task running and cancel it");
            deviceListTask.cancel();
            deviceListTask = null;
        }
        if (device != null) {
            XLinkCoreDeviceManager.getInstance().stopDiscoverDevice(device.getMacAddress(),device.getProductId());
        }
        XLinkCoreSDK.getInstance().removeCoreSDKListener(coreSdkListener);
        XLinkUdpServerManager.getInstance().removeUdpDataListener(udpDataListener);
        CloudMQTTClientManager.getInstance().removePushListener(cloudPushListener);
        XLinkCloudConnectionManager.getInstance().removeCloudListener(cloudListener);
        timer.cancel();
        timer = null;
    }

    /**
     * A result means no retry. Any error first clears a valid pairing, so the next attempt pairs
     * again. The listed codes stop retrying, and all others are left to the base retry rules.
     */
    @Override
    public boolean onRetry(Task.Result<XDevice> result) {
        if (result.result != null) {// 成功就直接返回
            return false;
        }
        if (result.error != null) {
            if (device != null && CoreDeviceHelper.isPairingSessionValid(device.getMacAddress())) {
                XLog.d(TAG,null,"add device fail with device already pair ed and remove pairing info for ",device.getDeviceTag());
                clearPairingCache();
            }
            XLinkCoreException exception = XLinkErrorCodeHelper.wrapXLinkCoreException(result.error);
            int errorCode = exception.getErrorCode();
            XLog.d(TAG,null,"add device fail cause errorCode =",errorCode," desc=",exception.getErrorDescStr());
            // 以下错误码不再重试
            switch (errorCode) {
                case XLinkErrorCodes.PAIRING_HANDSHAKE_LOCAL_FAIL_DEVICE_NOT_READY:
                case XLinkErrorCodes.PAIRING_LOCAL_FAIL_REACH_PAIRING_LIMIT:
                case XLinkErrorCodes.SUBSCRIBE_DEVICE_FAIL_DEVICE_INFO_INVAILD:
                case XLinkErrorCodes.SUBSCRIBE_DEVICE_FAIL:
                case XLinkErrorCodes.SUBSCRIBE_DEVICE_FAIL_DEVICE_MODE_LIMITED:
                case XLinkErrorCodes.SUBCODE_STATE_CLOUD_FAIL_SERVER_SUBSCRIBE_FAIL:
                case XLinkErrorCodes.SUBCODE_STATE_CLOUD_FAIL_DEVICE_MODE_LIMITED:
                case XLinkErrorCodes.MQTT_FAIL_CLIENT_PARAMS_NOT_EXIST:
                case XLinkErrorCodes.MQTT_FAIL_CLIENT_NOT_EXIST:
                case XLinkErrorCodes.MQTT_FAIL_CLIENT_DISCONNECTED:
                case XLinkErrorCodes.MQTT_FAIL_CLIENT_INNER_ERROR:
                case XLinkErrorCodes.MQTT_FAIL_LOCAL_CLIENT_INIT:
                case XLinkErrorCodes.MQTT_FAIL_CLOUD_CLIENT_INIT:
                case XLinkErrorCodes.PROTOCOL_VERSION_NOT_SUPPORTED:
                case XLinkErrorCodes.PROTOCOL_FAIL_ENCRYPT_SESSION:
                case XLinkErrorCodes.PROTOCOL_FAIL_DECRYPT_SESSION:
                case XLinkErrorCodes.PROTOCOL_FAIL_ENCRYPT_PAIRING:
                case XLinkErrorCodes.PROTOCOL_FAIL_DECRYPT_PAIRING:
                case XLinkErrorCodes.PROTOCOL_FAIL_DECRYPT_PAIRING_HANDSHAKE:
                case XLinkErrorCodes.PROTOCOL_FAIL_ENCRYPT_PAIRING_HANDSHAKE:
                case XLinkErrorCodes.DEVICE_FAIL_DEVICE_NOT_EXIST:
                case XLinkErrorCodes.SEND_SUBCODE_LOCAL_FAIL_REFUSE:
                case XLinkErrorCodes.SEND_SUBCODE_LOCAL_FAIL_DECRYPT:
                case XLinkErrorCodes.SEND_SUBCODE_LOCAL_FAIL_REACH_PAIRING_LIMIT:
                    return false;
            }
        }
        //其他错误码走默认处理
        return super.onRetry(result);
    }

    /**
     * Adds a log of whether the local gateway is connected at the moment the task is marked timed
     * out.
     */
    @Override
    public synchronized void markTimeout(boolean force) {
        super.markTimeout(force);
        XLog.d(TAG, "check local gateway if connected -->> " + XLinkMqttManager.getInstance().isLocalGatewayConnected());
    }

    /**
     * Runs on the Timer's own thread, not on the task's callback path.
     */
    private class CheckSubscriptionResultTask extends TimerTask {
        @Override
        public void run() {
            checkSubscriptionState();
        }
    }

    /**
     * Matches UDP traffic against the MAC address and product id passed to ProductFilterHandler,
     * and drives sub-code requests or local connection requests.
     */
    public class DeviceDiscoverListener extends ProductFilterHandler {
        DeviceDiscoverListener(String targetMac,String targetPid){
            super(targetMac, targetPid);
        }


        /**
         * 判断是否处于离线状态
         */
        private boolean isDeviceDisconnected(@NotNull String mac, @NotNull String productId) {
            // Builds the device tag from the MAC address and product id, then checks the core
            // device manager's connection state.
            String deviceTag = CoreDeviceHelper.generateDeviceTag(mac, productId);
            return !XLinkCoreDeviceManager.getInstance().isDeviceConnected(deviceTag);
        }

    /**
     * Handles message code 7 here, where the data is cast to TlvSubCodeState, and hands every
     * other code to the superclass.
     */
    @Override
        public boolean handleUdpData(short msgCode, @NotNull String ip, int port, @NotNull Object data) {
            boolean handled = false;
            if (msgCode == 7) {
                // 状态为激活则检查订阅状态，否则提示错误
                TlvSubCodeState tlv = (TlvSubCodeState) data;
                // An active state triggers the cloud device-list check. Any other state becomes an
                // error code built from 6, the message code and the reported state.
                if (tlv.isActive()) {
                    checkSubscriptionState();
                } else {
                    int errorCode = XLinkErrorCodeHelper.generateErrorCode(6
                            , msgCode, tlv.state);
                    setError(new XLinkCoreException(errorCode));
                }
                handled = true;
            } else {
                handled = super.handleUdpData(msgCode, ip, port, data);
            }
            return handled;
        }

        /**
         * Always reports the packet as handled. Only the lowest bit of tlv.dataLength and
         * needSubscription decide between sub-code subscription and a plain connect request.
         */
        @Override
        protected boolean onDeviceMatched(@NotNull String mac, @NotNull String productId,@NotNull String ip,int port, @NotNull TlvDeviceNotify tlv) {
            if (((tlv.dataLength & 0x01) > 0) && needSubscription) {
                // 当前没有订阅流程时请求SubCode
                if (state == STATE_IDLE) {
                    requestSubCode(ip);
                }
            } else {
                // 设备未连接时请求连接
                if (isDeviceDisconnected(mac,productId)) {
                    XLinkAdvertiser.getInstance().requestConnectDevice(ip,mac,productId);
                }
            }
            return true;
        }
    }

    /**
     * Ties the flow to the device's local connection: a disconnect pauses it and asks to
     * reconnect, and a reconnect resumes it from doAddDevice.
     */
    private class DeviceStateListenerImpl extends XLinkCoreSDK.SimpleListener {
        @Override
        public void onDeviceConnectionStateChanged(XLinkCoreLocalConnectionState state, XLinkCoreDevice coreDevice) {
            if (state == XLinkCoreLocalConnectionState.DISCONNECTED) {
                // Events for other devices are ignored. For this device, clearing addingInProgress
                // lets doAddDevice run again after the reconnect, and setting stopped ends any
                // running pair or session retries.
                if (coreDevice.getDeviceTag().equals(device.getDeviceTag())) {
                    addingInProgress = false;
                    stopped = true;
                    cancelCurrentTask();
                    if(!XLinkCoreDeviceManager.getInstance().isDeviceConnected(device.getDeviceTag())){
                        XLinkCoreDeviceManager.getInstance().connectDevice(device.getMacAddress(), device.getProductId());
                    }

                } else {
                    XLog.i(TAG, "ignore this device or client state");
                }
            } else if(state == XLinkCoreLocalConnectionState.CONNECTED){
                if (coreDevice.getDeviceTag().equals(device.getDeviceTag())) {
                    // 设备重新连接后继续添加流程
                    stopped = false;
                    XLog.i(TAG, "device connected and update base info");
                    XLog.i(TAG, "old info: "+ device.toString());
                    // Merges the fresh core device data into device before discovery stops and the
                    // add flow restarts.
                    device.mergeWithCoreDevice(coreDevice);
                    XLog.i(TAG, "update info: "+ device.toString());
                    XLinkCoreDeviceManager.getInstance().stopDiscoverDevice(device.getMacAddress(),device.getProductId());
                    doAddDevice();
                } else {
                    XLog.i(TAG, "ignore this device or client state");
                }
            } else {
                XLog.i(TAG, "ignore this device or client state");
                return;
            }
        }
    }

    /**
     * Follows a successful session with subscribe or connect, and sorts failures into fatal,
     * re-pair, or retry.
     */
    private class OpenSessionTaskListenerImpl extends TaskListenerAdapter<XLinkCoreOpenLocalSessionResult> {
        @Override
        public void onComplete(Task<XLinkCoreOpenLocalSessionResult> task, XLinkCoreOpenLocalSessionResult result) {
            XLog.d(TAG,"connect device success: " + result);
            if (needSubscription) {
                doSubscribe(device);
            } else {
                connectDevice(device);
            }
        }

        @Override
        public void onError(Task<XLinkCoreOpenLocalSessionResult> task, Throwable error) {
            XLinkCoreException e = XLinkErrorCodeHelper.wrapXLinkCoreException(error);
            XLog.d(TAG,"connect device fail: " + error);
            // With a null error the switch is skipped and the session is simply reopened. Fatal
            // codes end the attempt, handshake and pairing codes re-pair, and all others reopen
            // the session.
            if (error != null) {
                switch (e.getErrorCode()) {
                    case XLinkErrorCodes.PAIRING_HANDSHAKE_LOCAL_FAIL_DEVICE_NOT_READY:
                    case XLinkErrorCodes.PAIRING_LOCAL_FAIL_REACH_PAIRING_LIMIT:
                    case XLinkErrorCodes.MQTT_FAIL_CLIENT_NOT_EXIST:
                        setError(error);
                        return;
                    // 以下错误码需要重新配对
                    case XLinkErrorCodes.SESSION_HANDSHAKE_LOCAL_FAIL_UNKNOWN_PAIRING_ID:
                    case XLinkErrorCodes.SESSION_HANDSHAKE_LOCAL_FAIL_VERIFY:
                    case XLinkErrorCodes.SESSION_HANDSHAKE_LOCAL_FAIL_DH_PARAMS_INVALID:
                    case XLinkErrorCodes.SESSION_HANDSHAKE_LOCAL_FAIL_PUBLIC_KEY_INVALID:
                    case XLinkErrorCodes.PROTOCOL_FAIL_ENCRYPT_PAIRING:
                    case XLinkErrorCodes.PROTOCOL_FAIL_DECRYPT_PAIRING:
                    case XLinkErrorCodes.PROTOCOL_FAIL_PAIRING_NOT_EXIST:
                        doPair(device);
                        return;
                }
            }
            doOpenLocalSession(device);
        }
    }


    /**
     * Completes the discovery path from cloud pushes. A report is only used when its payload
     * equals the sub code sent to the device.
     */
    private class SubscriptionResultListener implements CloudPushListener {
        @Override
        public void onCloudPushed(@NotNull String topic, int deviceId, short packetType, @NotNull Object packet) {
            // Packets of type 41 are cast to ReportPacket; all other packet types are ignored.
            if (packetType == 41) {
                ReportPacket report = (ReportPacket) packet;
                // 只处理与当前SubCode一致的结果
                if (Arrays.equals(report.payload, subCode)) {
                    if (report.isTypeOne()) {
                        // 配对ID与配对密钥
                        short pairingId = report.payloadLen;
                        byte[] key = report.extra;
                        XLog.d(TAG,null,"subscribed device successfully, pairing id=",ByteUtil.unshortToInt(pairingId));
                        device.setDeviceId(report.id);
                        // 保存配对信息
                        XLinkCoreDeviceManager.getInstance().createPairing(device.getMacAddress(),pairingId,key);
                        connectDevice(device);
                    } else {
                        // Other report types fail the attempt with an error code built from 2,
                        // packet type 41 and the report type.
                        int errorCode = XLinkErrorCodeHelper.generateErrorCode(2
                                , (short) 41, report.type);
                        setError(new XLinkCoreException(errorCode));
                    }
                }
            }
        }
    }

    /**
     * Resumes requestSubCode with the saved IP once the cloud connects, but only if the flow is
     * still waiting in STATE_WAIT_CLOUD.
     */
    private class CloudStateListener implements XLinkCloudListener {
        @Override
        public void onCloudStateChanged(CloudConnectionState state) {
            if (state == CloudConnectionState.CONNECTED) {
                if (XLinkAddDeviceTask.this.state == STATE_WAIT_CLOUD) {
                    requestSubCode(pendingTargetIp);
                }
            }
        }
        @Override
        public void onEventNotify(EventNotify notify) {
        }
    }

    /**
     * 查询云端设备列表，设备已订阅则直接连接
     */
    private void checkSubscriptionState() {
        // Lists the user's devices in the cloud and connects when one matches this device's MAC
        // address and product id. This runs from the timer and from an active sub-code state
        // packet.
        state = STATE_CHECK_SUBSCRIPTION;
        deviceListTask = XLinkGetDeviceListTask.newBuilder()
                    .setUserId(XLinkUserManager.getInstance().getUid())
                    .setListener(new TaskListenerAdapter<DeviceApi.SubscribeDevicesResponse>() {
                        @Override
                        public void onComplete(Task<DeviceApi.SubscribeDevicesResponse> task, DeviceApi.SubscribeDevicesResponse result) {
                            deviceListTask = null;
                            // Skipped when a result is already set, for example when the cloud
                            // report arrived first, so connectDevice is not called twice for the
                            // same subscription.
                            if (!resultHasSet() && result.list != null && result.list.size() > 0) {
                                for (DeviceApi.SubscribeDevicesResponse.Device cloudDevice : result.list) {
                                    String macAddress = device.getMacAddress();
                                    String productId = device.getProductId();
                                    if (macAddress.equals(cloudDevice.mac) && productId.equals(cloudDevice.productId)) {
                                        connectDevice(device);
                                        return;
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(Task<DeviceApi.SubscribeDevicesResponse> task, Throwable e) {
                            // A failed query is only logged; the task keeps running until another
                            // path succeeds or the timeout is reached.
                            XLog.w(TAG,"check device subscription state fail and ignore :"+e.getMessage());
                            deviceListTask = null;
                        }
                    }).build();
        XLinkSDK.startTask(deviceListTask);
    }



    /**
     * Configures one add-device task. The total timeout defaults to 45000 ms, needSubscription to
     * true and clearCache to false.
     */
    public static class Builder extends RetryUntilTimeoutTask.Builder<XLinkAddDeviceTask, Builder, XDevice>{
        private XDevice device;
        private boolean needSubscription = true;
        /**
         * Reads the SDK config once, when the builder is created; without a config the default is
         * false.
         */
        private boolean connectLocal = XLinkSDK.getConfig() != null ? XLinkSDK.getConfig().isEnabledLocalNetworkAutoConnection() : false;
        private boolean clearCache = false;
        private byte[] pinCode;
        private byte[] ticket;

        private Builder(){
            setTotalTimeout(45000);
        }

        public Builder setXDevice(XDevice xDevice) {
            this.device = xDevice;
            return this;
        }


        /**
         * Set pin code for authorize device
         * @param pinCode pin code array
         * @return builder
         */
        public Builder setPinCode(byte[] pinCode) {
            this.pinCode = pinCode;
            return this;
        }

        /**
         * Set pin code for authorize device
         * @param pinCode pin code
         * @return builder
         */
        @Deprecated
        public Builder setPinCode(short pinCode) {
            // Converts the short to a byte array with ByteUtil.shortToByte and stores it in the
            // same field as the array overload.
            this.pinCode = ByteUtil.shortToByte(pinCode);
            return this;
        }

        /**
         * Set ticket for authorize device
         * @param ticket ticket
         * @return builder
         */
        public Builder setTicket(byte[] ticket) {
            this.ticket = ticket;
            return this;
        }

        /**
         * 设置是否启动自动连接局域网
         * @param connectLocal 默认取XLinkSDK.getConfig().isEnabledLocalNetworkAutoConnection()，无配置时为false
         * @return builder
         */
        public Builder setConnectLocal(boolean connectLocal) {
            this.connectLocal = connectLocal;
            return this;
        }

        /**
         * 如果子设备具有子设备订阅功能，可以设置此标志进行订阅，默认true
         * @param need 默认true
         * @return builder
         */
        public Builder setNeedSubscription(boolean need){
            this.needSubscription = need;
            return this;
        }

        /**
         * 给设备配置配对之前清除已有的配对信息
         * @param isClear default value false
         * @return builder
         */
        public Builder setClearCache(boolean isClear) {
            this.clearCache = isClear;
            return this;
        }

        /**
         * Routes setTimeout to the total timeout, so callers set the overall deadline rather than
         * the per-attempt value.
         */
        @Override
        public Builder setTimeout(int timeout) {
            setTotalTimeout(timeout);
            return this;
        }

        /**
         * Sets the base per-attempt timeout to 0 right before building, which overrides any value
         * set through the base builder.
         */
        @Override
        public XLinkAddDeviceTask build() {
            super.setTimeout(0);
            return new XLinkAddDeviceTask(this);
        }
    }

    /**
     * The builder constructor is private, so this is the only way to create one.
     */
    public static Builder newBuilder() {
        return new Builder();
    }
}
