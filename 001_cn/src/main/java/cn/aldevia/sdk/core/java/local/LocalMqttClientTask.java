/*
 * Builds the local MQTT client task, whose connection uses a LocalMqttClient. The builder tags
 * each task with a fixed prefix plus the client id, and build, createTask and buildTask all return
 * the same kind of task.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.core.java.mqtt.LocalMqttClient;
import cn.aldevia.sdk.core.java.mqtt.MqttClient;
import cn.aldevia.sdk.core.java.mqtt.MqttClientTask;
import cn.aldevia.sdk.core.java.mqtt.XLinkMqttClientTask;
import cn.aldevia.sdk.task.Task;

/**
 * 本地设备内部唯一的MQTT Client
 */
public class LocalMqttClientTask extends XLinkMqttClientTask<LocalMqttClientTask> {

    protected LocalMqttClientTask(Builder builder) {
        super(builder);
    }

    @Override
    protected MqttClient createClient() {
        return new LocalMqttClient();
    }

    public static final Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends XLinkMqttClientTask.Builder {

        public LocalMqttClientTask buildTask() {
            // The tag is set before construction, so a client id of "local_client" gives a tag
            // ending in that id.
            setTag("TASK_TAG_PREFIX_MQTT_CLIENT_" + getClientId());
            return new LocalMqttClientTask(this);
        }

        @Override
        public MqttClientTask createTask() {
            return buildTask();
        }

        @Override
        public Task build() {
            return buildTask();
        }
    }
}
