/*
 * Base for request/response tasks sent to one device through the local MQTT client. onStart fails
 * the task with DEVICE_FAIL_DEVICE_NOT_EXIST when no device is set, unless skipDeviceCheck is on.
 * Otherwise it subscribes to the "local_session_closed" event, so that a running task is cancelled
 * when that device's session closes, and it registers a connection listener if the device is not
 * yet connected. onStop removes both listeners. Subclasses supply the request and the response
 * handling, while this class fixes the client and the topic suffix.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.SimpleEventBus;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreConfig;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.mqtt.BaseMQTTClient;
import cn.aldevia.sdk.core.java.mqtt.LocalMQTTClientManager;
import cn.aldevia.sdk.core.java.mqtt.XLinkMQTTRepReqTask;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCoreLocalConnectionState;
import cn.aldevia.sdk.task.Task;

public abstract class XLinkLocalMQTTTask<T> extends XLinkMQTTRepReqTask<T> {
    private static final String TAG = "XLinkLocalMQTTTask";

    private XLinkCoreDevice coreDevice;

    /**
     * When true, onStart neither fails on a null device nor registers the connection listener; it
     * must be set before onStart runs.
     */
    protected boolean skipDeviceCheck = false;

    protected XLinkLocalMQTTTask(Builder builder) {
        super(builder);
        coreDevice = builder.coreDevice;
    }

    protected void setSkipDeviceCheck(boolean skipDeviceCheck) {
        this.skipDeviceCheck = skipDeviceCheck;
    }

    @Override
    public void onStart(Task<T> task) {
        super.onStart(task);
        // Returning here skips the event subscription, and the error code set here is the one code
        // onRetry refuses to retry.
        if (!skipDeviceCheck && null == getCoreDevice()) {
            setError(new XLinkCoreException("device is null", XLinkErrorCodes.DEVICE_FAIL_DEVICE_NOT_EXIST));
            return;
        }

        SimpleEventBus.getInstance().subscribeEvent("local_session_closed", eventListener);
        // The task still proceeds while the device is disconnected; the listener only removes
        // itself on this device's CONNECTED state, and onStop removes it in any case.
        if (!skipDeviceCheck && !XLinkCoreSDK.getInstance().isCoreDeviceConnected(coreDevice.getDeviceTag())) {
            XLinkCoreSDK.getInstance().addCoreSDKListener(connectionListener);
            XLog.d(TAG, "device not connected,keep schedule advertise and waiting for device connect");
        }
    }

    @Override
    public void onStop(Task<T> task, Result<T> result) {
        super.onStop(task, result);
        SimpleEventBus.getInstance().unsubscribeEvent("local_session_closed", eventListener);
        XLinkCoreSDK.getInstance().removeCoreSDKListener(connectionListener);
    }

    private SimpleEventBus.EventListener eventListener = new SimpleEventBus.EventListener() {
        @Override
        public void onEvent(String eventName, Object object) {
            XLog.d(TAG, "recv event:" + eventName);
            // The event payload is compared with this task's device using equals, so closed
            // sessions of other devices are ignored.
            if (!coreDevice.equals(object)) {
                return;
            }
            switch (eventName) {
                case "local_session_closed":
                    // Only a RUNNING task is cancelled, so an event that arrives before or after
                    // the run has no effect.
                    if (getState() == State.RUNNING) {
                        cancel();
                    }
                    break;
                default: break;
            }
        }
    };

    private XLinkCoreSDK.SimpleListener connectionListener = new XLinkCoreSDK.SimpleListener() {
        @Override
        public void onDeviceConnectionStateChanged(XLinkCoreLocalConnectionState newState, XLinkCoreDevice coreDevice) {
            if (newState == XLinkCoreLocalConnectionState.CONNECTED) {
                // Other devices' state changes are ignored; a CONNECTED state for this device only
                // deregisters the listener.
                if (!XLinkLocalMQTTTask.this.coreDevice.equals(coreDevice)) {
                    return;
                }

                XLinkCoreSDK.getInstance().removeCoreSDKListener(connectionListener);
            }
        }
    };

    @Override
    public boolean onRetry(Result<T> result) {
        // Retrying cannot make a missing device appear, so that one error code ends retries; any
        // other result, including one with no error, is left to the parent's decision.
        if (result.error == null
                || !(result.error instanceof XLinkCoreException)
                || ((XLinkCoreException) result.error).getErrorCode() != XLinkErrorCodes.DEVICE_FAIL_DEVICE_NOT_EXIST) {
            return super.onRetry(result);
        }
        return false;
    }

    @Override
    protected BaseMQTTClient createClientTask() {
        return LocalMQTTClientManager.getInstance().getLocalClient();
    }

    @Override
    protected String provideTaskSuffix() {
        return "local_host";
    }

    public XLinkCoreDevice getCoreDevice() {
        return coreDevice;
    }

    public static abstract class Builder<T extends XLinkLocalMQTTTask<V>, B extends Builder, V> extends XLinkMQTTRepReqTask.Builder<T, B, V> {
        private XLinkCoreDevice coreDevice;

        protected Builder() {
            // Local requests default to no retries and to the local request timeout from
            // XLinkCoreConfig; subclass builders can change either.
            setMaxRetryCount(0);
            setTimeout(XLinkCoreConfig.getInstance().getLocalRequestTimeout());
        }

        @SuppressWarnings("unchecked")
        public B setCoreDevice(XLinkCoreDevice coreDevice) {
            this.coreDevice = coreDevice;
            return (B) this;
        }

        public XLinkCoreDevice getCoreDevice() {
            return coreDevice;
        }
    }
}
