/*
 * Sends a request over whichever link, local or cloud, a send policy permits, while subclasses
 * build the actual per-link task. execute chooses a link from the current connection states and
 * starts the matching subclass task. When neither link is usable, it registers a device state
 * listener that reruns execute once the device reports CONNECTED. execute, that listener and
 * onRetry all share currentTaskType and currentTask, and onStop cancels any running inner task and
 * unregisters the listener. onRetry sorts errors into those worth another attempt and those that
 * are not.
 */
package cn.aldevia.sdk.v5.module;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.task.RetryUntilTimeoutTask;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.v5.listener.XLinkDeviceStateListener;
import cn.aldevia.sdk.v5.manager.XLinkDeviceManager;
import cn.aldevia.sdk.v5.manager.XLinkSendDataPolicy;
import cn.aldevia.sdk.v5.model.XDevice;
import cn.aldevia.sdk.v5.module.main.XLinkSDK;
import cn.aldevia.sdk.v5.util.DeviceHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XLinkSendPolicyTask<T> extends RetryUntilTimeoutTask<T> {

    /**
     * Values of currentTaskType. TYPE_NONE means no link is usable yet, and the task waits for a
     * state change.
     */
    public static final int TYPE_NONE   = 0;
    public static final int TYPE_LOCAL  = 1;
    public static final int TYPE_CLOUD  = 2;

    private static final String TAG = "XLinkSendPolicyTask";

    private XDevice                 device;
    private XLinkSendDataPolicy     sendPolicy;
    private int                     currentTaskType = TYPE_NONE;
    private Task                    currentTask;
    private XLinkDeviceStateListener deviceStateListener;

    /**
     * Returning null from either factory fails the run with ERROR_OPERATION_NOT_SUPPORTED.
     */
    @Nullable
    protected abstract Task createLocalTask(@NotNull XLinkCoreDevice device);
    @Nullable
    protected abstract Task createCloudTask(@NotNull XLinkCoreDevice device);

    public XLinkSendPolicyTask(XLinkSendPolicyTask.Builder builder) {
        super(builder);
        device = builder.device;
        sendPolicy = builder.sendPolicy;
    }

    @Nullable
    protected Task getCurrentTask() {
        return currentTask;
    }

    public int getCurrentTaskType() {
        return currentTaskType;
    }

    public XDevice getDevice() {
        return device;
    }

    /**
     * A missing device is reported as an error. A missing policy falls back to the SDK-wide
     * configured send policy.
     */
    @Override
    public void onStart(Task<T> task) {
        super.onStart(task);
        if(device == null) {
            setError(new XLinkCoreException("device is null", XLinkErrorCodes.DEVICE_FAIL_DEVICE_NOT_EXIST));
        }
        if(sendPolicy == null) {
            sendPolicy = XLinkSDK.getConfig().getSendDataPolicy();
        }
    }

    /**
     * Chooses the link again on every call, including retries and calls from the state listener,
     * so a retry can move to the other link.
     */
    public void execute() throws Exception {
        selectTaskType(sendPolicy);
        switch (currentTaskType) {
            case TYPE_LOCAL:
                doLocalRequest();
                break;
            case TYPE_CLOUD:
                doCloudRequest();
                break;
            case TYPE_NONE: {
                // The listener is registered at most once per task, however often execute runs
                // while waiting.
                if(deviceStateListener == null) {
                    deviceStateListener = new DeviceStateChangedListenerImpl();
                    XLinkDeviceManager.getInstance().addDeviceStateListener(deviceStateListener);
                }
                XLog.d(TAG, "task type is unknown and waiting for device state changed");
            }
            break;
            default:
                setError(new XLinkCoreException("unknown task executed way for trying", XLinkErrorCodes.ERROR_OPERATION_NOT_SUPPORTED));
                break;
        }
    }

    @Override
    public void onStop(Task<T> task, Task.Result<T> result) {
        super.onStop(task, result);
        // The inner task is cancelled so a per-link request does not outlive this task.
        cancelCurrentTask();
        XLinkDeviceManager.getInstance().removeDeviceStateListener(deviceStateListener);
    }

    private class DeviceStateChangedListenerImpl implements XLinkDeviceStateListener {

        @Override
        public void onDeviceStateChanged(XDevice device, XDevice.State state) {
            // Acts only while nothing is running (TYPE_NONE) and only for the same device tag, so
            // a CONNECTED event during an active request does not restart it. Exceptions from
            // execute are swallowed here.
            if (state == XDevice.State.CONNECTED
                    && device.getDeviceTag().equals(XLinkSendPolicyTask.this.device.getDeviceTag())
                    && currentTaskType == TYPE_NONE) {
                try {
                    execute();
                } catch (Exception e) {
                    // ignored
                }
            }
        }

        @Override
        public void onDeviceChanged(XDevice device, XDevice.Event event) {

        }
    }

    /**
     * Under AUTO, it switches away from the previous link when the other one is connected: a
     * previous TYPE_LOCAL with the cloud CONNECTED gives TYPE_CLOUD. Otherwise it prefers local,
     * then cloud, then NONE. CLOUD_ONLY or LOCAL_ONLY without that link, and any unrecognised
     * policy, give NONE.
     */
    private void selectTaskType(XLinkSendDataPolicy policy) {
        boolean canCloudSend = isCloudConnected();
        boolean canLocalSend = isLocalConnected();
        if(policy == XLinkSendDataPolicy.CLOUD_ONLY
                && canCloudSend) {
            currentTaskType = TYPE_CLOUD;
        } else if(policy == XLinkSendDataPolicy.LOCAL_ONLY
                && canLocalSend) {
            currentTaskType = TYPE_LOCAL;
        } else if(policy == XLinkSendDataPolicy.AUTO) {
            if(currentTaskType == TYPE_LOCAL
                    && canCloudSend) {
                currentTaskType = TYPE_CLOUD;
            } else if(currentTaskType == TYPE_CLOUD
                    && canLocalSend) {
                currentTaskType = TYPE_LOCAL;
            } else {
                currentTaskType = TYPE_NONE;
                if(canLocalSend) {
                    currentTaskType = TYPE_LOCAL;
                } else if (canCloudSend) {
                    currentTaskType = TYPE_CLOUD;
                }
            }
        } else if(policy == XLinkSendDataPolicy.LOCAL_FIRST) {
            if (canLocalSend) {
                currentTaskType = TYPE_LOCAL;
            } else if(canCloudSend) {
                currentTaskType = TYPE_CLOUD;
            } else {
                currentTaskType = TYPE_NONE;
            }
        } else if(policy == XLinkSendDataPolicy.CLOUD_FIRST) {
            if(canCloudSend) {
                currentTaskType = TYPE_CLOUD;
            } else if(canLocalSend) {
                currentTaskType = TYPE_LOCAL;
            } else {
                currentTaskType = TYPE_NONE;
            }
        } else {
            currentTaskType = TYPE_NONE;
        }
    }

    /**
     * Cancels the previous inner task before creating a new one, so at most one per-link task runs
     * at a time. doCloudRequest follows the same pattern.
     */
    private void doLocalRequest() {
        XLog.d(TAG, "do local request for " + device.getDeviceTag());
        cancelCurrentTask();
        currentTask = createLocalTask(device);
        if(currentTask != null) {
            currentTaskType = TYPE_LOCAL;
            XLinkSDK.startTask(currentTask);
        } else {
            setError(new XLinkCoreException("can't handle local task", XLinkErrorCodes.ERROR_OPERATION_NOT_SUPPORTED));
        }
    }

    private void doCloudRequest() {
        XLog.d(TAG, "do cloud request for " + device.getDeviceTag());
        cancelCurrentTask();
        currentTask = createCloudTask(device);
        if (currentTask != null) {
            currentTaskType = TYPE_CLOUD;
            XLinkSDK.startTask(currentTask);
        } else {
            setError(new XLinkCoreException("can't handle cloud task", XLinkErrorCodes.ERROR_OPERATION_NOT_SUPPORTED));
        }
    }

    private void cancelCurrentTask() {
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
    }

    /**
     * Only CONNECTED counts. CONNECTING, DISCONNECTED and DETACHED all count as unusable.
     */
    protected boolean isLocalConnected() {
        return device.getLocalConnectionState() == XDevice.State.CONNECTED;
    }

    protected boolean isCloudConnected() {
        return device.getCloudConnectionState() == XDevice.State.CONNECTED;
    }

    /**
     * A non-null result stops retrying. TASK_TIMEOUT retries until the total timeout is spent.
     * Parameter, support, setup and not-connected errors stop. Transport and packet errors retry
     * only when the policy can use another link, that is, not LOCAL_ONLY or CLOUD_ONLY. Any other
     * code, or a result with neither value nor error, goes to the base class.
     */
    @Override
    public boolean onRetry(Task.Result<T> result) {
        if(result.result != null) {
            return false;
        } else if (result.error != null) {
            switch (XLinkErrorCodeHelper.getErrorCodeFromException(result.error)) {
                case XLinkErrorCodes.TASK_TIMEOUT:
                    return !isTotalTimeout();
                case XLinkErrorCodes.ERROR_UNKNOWN:
                case XLinkErrorCodes.ERROR_OTHER_EXCEPTION:
                case XLinkErrorCodes.ERROR_OPERATION_NOT_SUPPORTED:
                case XLinkErrorCodes.MQTT_FAIL_CLIENT_PARAMS_NOT_EXIST:
                case XLinkErrorCodes.MQTT_FAIL_CLIENT_INNER_ERROR:
                case XLinkErrorCodes.MQTT_FAIL_LOCAL_CLIENT_INIT:
                case XLinkErrorCodes.MQTT_FAIL_CLOUD_CLIENT_INIT:
                case XLinkErrorCodes.PROTOCOL_VERSION_NOT_SUPPORTED:
                case XLinkErrorCodes.PROTOCOL_FAIL_SESSION_NOT_EXIST:
                case XLinkErrorCodes.DEVICE_FAIL_LOCAL_NOT_CONNECTED:
                case XLinkErrorCodes.DEVICE_FAIL_CLOUD_NOT_CONNECTED:
                case XLinkErrorCodes.PARAMS_INVALID:
                case XLinkErrorCodes.PARAMS_NOT_EXIST:
                    return false;
                case XLinkErrorCodes.MQTT_FAIL_CLIENT_NOT_EXIST:
                case XLinkErrorCodes.MQTT_FAIL_CLIENT_DISCONNECTED:
                case XLinkErrorCodes.MQTT_FAIL_LOCAL_PUBLISH:
                case XLinkErrorCodes.MQTT_FAIL_CLOUD_PUBLISH:
                case XLinkErrorCodes.PROTOCOL_FAIL_PACKET_DATA:
                case XLinkErrorCodes.PROTOCOL_FAIL_PARSE_DATA:
                    return sendPolicy != null
                            && sendPolicy != XLinkSendDataPolicy.LOCAL_ONLY
                            && sendPolicy != XLinkSendDataPolicy.CLOUD_ONLY;
            }

        }
        return super.onRetry(result);
    }

    public abstract static class Builder<T extends XLinkSendPolicyTask<V>, B extends XLinkSendPolicyTask.Builder, V> extends RetryUntilTimeoutTask.Builder<T, B, V> {

        private XDevice                 device;
        private XLinkSendDataPolicy     sendPolicy;

        protected Builder() {
        }

        /**
         * The value is ignored and the builder returned unchanged. The per-attempt timeout is set
         * only through setTotalTimeout.
         */
        @Override
        @Deprecated
        public B setTimeout(int val) {
            return (B) this;
        }

        @Override
        public B setTotalTimeout(int totalTimeout) {
            // The per-attempt timeout is kept 100 above the total, so a total of 5000 gives 5100.
            super.setTimeout(totalTimeout + 100);
            return super.setTotalTimeout(totalTimeout);
        }

        public B setXDevice(XDevice val) {
            // Keeps whatever DeviceHelper.getDeviceIfExistInDeviceMgr returns for the argument,
            // not the argument itself.
            device = DeviceHelper.getDeviceIfExistInDeviceMgr(val);
            return (B) this;
        }

        /**
         * Optional. If it is never called, onStart uses the policy from the SDK config.
         */
        public B setSendPolicy(@NotNull XLinkSendDataPolicy policy) {
            sendPolicy = policy;
            return (B) this;
        }


    }



}
