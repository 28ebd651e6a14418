/*
 * Base for tasks aimed at one local device through the shared local MQTT client from
 * LocalDeviceManager. onStart fails the task when no device is set. It subscribes to
 * local_session_closed events so a running task for the same device is cancelled. If the device is
 * not among the SDK's connected devices, it also schedules advertising and registers a listener
 * that stops advertising once that device connects. The advertising flag is shared by onStart,
 * that listener and onStop, and onStop undoes the subscription and any advertising still active.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.SimpleEventBus;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreErrorCode;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.java.mqtt.XLinkMqttClientTask;
import cn.aldevia.sdk.core.java.mqtt.MqttRequestTask;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCoreLocalConnectionState;
import cn.aldevia.sdk.task.Task;

/**
 *
 * Local mqtt task
 */

abstract public class LocalMqttTask<T> extends MqttRequestTask<T> {

    private XLinkCoreDevice device;
    private boolean advertising;
    private SimpleEventBus.EventListener eventListener = new SimpleEventBus.EventListener() {
        @Override
        public void onEvent(String event, Object arg) {
            XLog.d("XLinkLocalMQTTTask", "recv event:" + event);
            // Events about other devices are ignored. Cancelling only while RUNNING means a
            // session closing after the task has finished has no effect.
            if (!device.equals(arg)) return;
            if (event.equals("local_session_closed") && getState() == State.RUNNING) {
                cancel();
            }
        }
    };

    private XLinkCoreSDK.SimpleListener simpleListener = new XLinkCoreSDK.SimpleListener(){
        @Override
        public void onDeviceConnectionStateChanged(XLinkCoreLocalConnectionState state, XLinkCoreDevice device) {
            if (state == XLinkCoreLocalConnectionState.CONNECTED) {
                // The flag is cleared before stopping, so a later onStop does not remove the
                // listener or unschedule advertising a second time.
                if (!LocalMqttTask.this.device.equals(device)) return;
                if (advertising) {
                    advertising = false;
                    XLinkCoreSDK.getInstance().removeCoreSDKListener(simpleListener);
                    XLinkCoreSDK.getInstance().unscheduledAdvertise();
                }
            }
        }
    };

    protected LocalMqttTask(Builder builder) {
        super(builder);
        this.device = builder.device;
    }

    @Override
    protected String createCategoryTaskId(Task.Builder builder) {
        // The MAC in hex is preferred as the category id. An empty MAC falls back to IP joined to
        // port, and a missing device gives null.
        XLinkCoreDevice device = ((Builder) builder).device;
        String taskId = null;
        if (device != null) {
            String mac = ByteUtil.bytesToHex(device.getMac());
            if (StringUtil.isEmpty(mac)) {
                String deviceIp = device.getDeviceIp();
                int devicePort = device.getDevicePort();
                if (StringUtil.isEmpty(deviceIp) || devicePort <= 0) {
                    return null;
                }
                taskId = deviceIp + devicePort;
            } else {
                taskId = mac;
            }
        }
        return taskId;
    }

    @Override
    public void onStart(Task<T> task) {
        super.onStart(task);
        if (getDevice() == null) {
            setError(new XLinkCoreException("device is null", XLinkCoreErrorCode.ERROR_LOCAL_DEVICE_NOT_SET));
            return;
        }

        SimpleEventBus.getInstance().subscribeEvent("local_session_closed", eventListener);

        // The advertising guard keeps a repeated onStart from scheduling advertising again or
        // adding the listener twice.
        if (!XLinkCoreSDK.getInstance().getConnectedDevices().contains(device) && !advertising){
            XLog.d("XLinkLocalMQTTTask", "device not connected, now schedule advertise");
            advertising = true;
            XLinkCoreSDK.getInstance().addCoreSDKListener(simpleListener);
            XLinkCoreSDK.getInstance().scheduleAdvertise();
        }
    }

    @Override
    public void onStop(Task<T> task, Result<T> result) {
        super.onStop(task, result);
        // Unsubscribing here pairs with the subscription in onStart, so a finished task no longer
        // reacts to session-closed events.
        SimpleEventBus.getInstance().unsubscribeEvent("local_session_closed", eventListener);
        
        if (advertising){
            advertising = false;
            XLinkCoreSDK.getInstance().removeCoreSDKListener(simpleListener);
            XLinkCoreSDK.getInstance().unscheduledAdvertise();
        }
    }

    @Override
    protected XLinkMqttClientTask createClient() {
        return LocalDeviceManager.getInstance().getClientTask();
    }

    @Override
    protected String getTagSuffix() {
        return "local_host";
    }

    public XLinkCoreDevice getDevice() {
        return device;
    }

    public static abstract class Builder<T extends LocalMqttTask<V>, B extends Builder, V> extends MqttRequestTaskBuilder<T, B, V> {

        private XLinkCoreDevice device;

        protected Builder() {
            // Defaults of 10000 total and 5000 per timeout, in the base builder's units; callers
            // can change them before building.
            setTotalTimeout(10000);
            setTimeout(5000);
        }

        public B setDevice(XLinkCoreDevice device) {
            this.device = device;
            // The unchecked cast returns the concrete builder type so setters can be chained.
            return (B) this;
        }

        public XLinkCoreDevice getDevice() {
            return device;
        }
    }
}
