/*
 * Base for cloud request/response tasks that run on the shared cloud MQTT client and are bound to
 * one core device set through the builder. While a task runs, it listens for the cloud session
 * closed event and cancels itself if the event names its device and the task is still running. It
 * subscribes in onStart and unsubscribes in onStop, so the listener is live only between those two
 * calls.
 */
package cn.aldevia.sdk.core.java.cloud;

import cn.aldevia.sdk.common.SimpleEventBus;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreConfig;
import cn.aldevia.sdk.core.java.mqtt.BaseMQTTClient;
import cn.aldevia.sdk.core.java.mqtt.CloudMQTTClientManager;
import cn.aldevia.sdk.core.java.mqtt.XLinkMQTTRepReqTask;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.task.Task;

/**
 * 云端MQTT请求任务基类,云端会话关闭时取消任务
 */
public abstract class XLinkCloudMQTTTask<T> extends XLinkMQTTRepReqTask<T> {

    private static final String TAG = "XLinkCloudMQTTTask";

    private XLinkCoreDevice coreDevice;

    /**
     * coreDevice must be non-null by the time an event arrives, because equals is called on it.
     * Events that carry any other device are ignored.
     */
    private SimpleEventBus.EventListener eventListener = new SimpleEventBus.EventListener() {
        @Override
        public void onEvent(String event, Object eventData) {
            XLog.d(TAG, "recv event:" + event);
            if(!coreDevice.equals(eventData)) {
                return;
            }
            if(event.equals("cloud_session_closed") && getState() == State.RUNNING) {
                //TODO pause or cancel
                cancel();
            }
        }
    };

    protected XLinkCloudMQTTTask(Builder builder) {
        super(builder);
        this.coreDevice = builder.coreDevice;
    }

    @Override
    public void onAddedToQueue() {
        super.onAddedToQueue();
    }

    @Override
    public void onStart(Task<T> task) {
        super.onStart(task);
        SimpleEventBus.getInstance().subscribeEvent("cloud_session_closed", eventListener);
    }

    @Override
    public void onStop(Task<T> task, Result<T> result) {
        super.onStop(task, result);
        SimpleEventBus.getInstance().unsubscribeEvent("cloud_session_closed", eventListener);
    }

    @Override
    protected BaseMQTTClient createClientTask() {
        // Tasks get the client held by the manager singleton instead of creating one of their own.
        return CloudMQTTClientManager.getInstance().getClient();
    }

    @Override
    protected String provideTaskSuffix() {
        return XLinkCoreConfig.getInstance().getServerUrl();
    }

    public XLinkCoreDevice getCoreDevice() {
        return coreDevice;
    }

    public static abstract class Builder<T extends XLinkCloudMQTTTask<V>, B extends Builder, V>
            extends XLinkMQTTRepReqTask.Builder<T, B, V> {

        private XLinkCoreDevice coreDevice;

        public B setCoreDevice(XLinkCoreDevice coreDevice) {
            this.coreDevice = coreDevice;
            // The unchecked cast to the concrete builder type keeps chained setter calls typed to
            // the subclass builder.
            return (B) this;
        }
    }
}
