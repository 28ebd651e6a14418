/*
 * Sends requests to one device over the shared cloud MQTT connection, and ties each task's
 * lifetime to the cloud connection task held by CoreSdkJavaInterface. When the task is queued
 * while the cloud link is down, it turns on quick retrying, and onStop turns it off again only in
 * that case. execute resets the retry count before publishing. Between onStart and onStop, a
 * listener on "cloud_session_closed" cancels the running task when the event's data equals its
 * device. Subclasses build the request and handle replies; the MQTT client is borrowed from the
 * cloud connection task.
 */
package cn.aldevia.sdk.core.java.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.SimpleEventBus;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.java.CoreSdkJavaInterface;
import cn.aldevia.sdk.core.java.mqtt.XLinkMqttClientTask;
import cn.aldevia.sdk.core.java.mqtt.MqttRequestTask;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.task.Task;

/**
 * 远程mqtt任务
 *
 */
public abstract class CloudMqttTask<T> extends MqttRequestTask<T> {

    private XLinkCoreDevice device;
    /**
     * Set only when this task switched quick retrying on, so onStop does not switch off retrying
     * that this task never enabled.
     */
    private boolean connectedByTask;
    public static abstract class Builder<T extends CloudMqttTask<V>, B extends Builder, V >
            extends MqttRequestTask.MqttRequestTaskBuilder<T, B, V>{
        private XLinkCoreDevice device;

        public B setDevice(XLinkCoreDevice device) {
            this.device = device;
            return (B) this;
        }
    }

    protected CloudMqttTask(Builder builder) {
        super(builder);
        this.device = builder.device;
    }

    @Override
    protected String createCategoryTaskId(Task.Builder builder) {
        // The device is read from the builder, because this method receives the builder rather
        // than the finished task.
        XLinkCoreDevice device = ((Builder) builder).device;
        if(device != null) {
            // The category id is the hex MAC when present; otherwise it falls back to the IP and
            // port.
            String mac =  ByteUtil.bytesToHex(device.getMac());
            if(StringUtil.isEmpty(mac)) {
                String ip = device.getDeviceIp();
                int port = device.getDevicePort();
                // With no MAC, a usable IP and a positive port are both required, otherwise there
                // is no category id.
                if(StringUtil.isEmpty(ip) || port <= 0) {
                    return null;
                }
                return ip + port;

            } else {
                return mac;
            }
        }
        return null;
    }

    @Override
    public void onAddedToQueue() {
        super.onAddedToQueue();
        //任务进入队列时回连云服务
        CoreSdkJavaInterface coreSdkJavaInterface = CoreSdkJavaInterface.getInstance();
        CloudConnectTask task = coreSdkJavaInterface.getCloudTask();
        if (task != null) {
            // Quick retrying is requested only when the link is not already CONNECTED; a connected
            // link leaves connectedByTask false.
            if (task.getStatus() != CloudConnectTask.ConnectionStatus.CONNECTED) {
                task.enableQuickRetrying(true);
                connectedByTask = true;
            }
        }
    }

    @Override
    public void onStart(Task<T> task) {
        super.onStart(task);
        SimpleEventBus.getInstance().subscribeEvent("cloud_session_closed", sessionClosedListener);
    }

    @Override
    public void onStop(Task<T> task, Task.Result<T> result) {
        super.onStop(task, result);

        // Unsubscribing mirrors the subscribe in onStart, so the listener only reacts while the
        // task is between start and stop.
        SimpleEventBus.getInstance().unsubscribeEvent("cloud_session_closed", sessionClosedListener);
        //任务执行完毕并离开队列时，关闭自动回连
        if (connectedByTask) {
            CoreSdkJavaInterface coreSdkJavaInterface = CoreSdkJavaInterface.getInstance();
            CloudConnectTask task = coreSdkJavaInterface.getCloudTask();
            if (task != null) {
                task.enableQuickRetrying(false);
            }
            connectedByTask = false;
        }
    }

    @Override
    public void execute() {
        //在执行mqtt发布远程消息前，重置自动回连的重试计数
        CoreSdkJavaInterface coreSdkJavaInterface = CoreSdkJavaInterface.getInstance();
        CloudConnectTask task = coreSdkJavaInterface.getCloudTask();
        if (task != null) {
            if (task.getStatus() != CloudConnectTask.ConnectionStatus.CONNECTED) {
                // The retry count is reset only for a link that is not connected, just before the
                // request is published.
                task.resetRetry();
            }
        }
        super.execute();
    }

    /**
     * 监听会话关闭事件
     */
    private SimpleEventBus.EventListener sessionClosedListener = new SimpleEventBus.EventListener() {
        @Override
        public void onEvent(String name, Object data) {
            XLog.d("XLinkCloudMQTTTask", "recv event:" + name);

            // Events for other devices are ignored; device is dereferenced here, so it must have
            // been set through the builder.
            if (!device.equals(data)) return;

            // Cancelling is limited to the RUNNING state, so a closed session does not cancel a
            // task that has not yet run or has already finished.
            if (name.equals("cloud_session_closed")
                    && getState() == State.RUNNING) {
                cancel();
            }
        }
    };

    @Override
    protected XLinkMqttClientTask createClient() {
        CoreSdkJavaInterface coreSdkJavaInterface = CoreSdkJavaInterface.getInstance();
        CloudConnectTask task = coreSdkJavaInterface.getCloudTask();
        if (task != null) {
            // The cloud connection task's own client is reused, so requests travel over that
            // connection; with no cloud task there is no client.
            return task.getMqttClient();
        }
        return null;
    }

    @Override
    protected String getTagSuffix() {
        CoreSdkJavaInterface coreSdkJavaInterface = CoreSdkJavaInterface.getInstance();
        // The tag suffix is the host URL of the core interface's MQTT client, not the client
        // returned by createClient.
        return coreSdkJavaInterface.getMqttClient().getHostUrl();
    }

    public XLinkCoreDevice getDevice() {
        return device;
    }

}
