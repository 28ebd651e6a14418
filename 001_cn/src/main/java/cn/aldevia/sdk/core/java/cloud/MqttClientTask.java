/*
 * Creates the cloud MQTT client task, whose client is a Paho-backed implementation with optional
 * SSL. The SSL flag and factory provider are collected by the Builder and copied into the task at
 * construction, then passed to each client that createClient makes. Every Builder entry point,
 * create, createTask and build, goes through create, which tags the task before constructing it.
 */
package cn.aldevia.sdk.core.java.cloud;

import cn.aldevia.sdk.core.java.SSLFactoryProviderable;
import cn.aldevia.sdk.core.java.mqtt.BaseMqttClientTask;
import cn.aldevia.sdk.core.java.mqtt.MqttClient;
import cn.aldevia.sdk.core.java.mqtt.XLinkMqttClientTask;
import cn.aldevia.sdk.core.java.mqtt.PahoMqttClientImpl;
import cn.aldevia.sdk.task.Task;

public class MqttClientTask extends XLinkMqttClientTask<MqttClientTask> {
    private boolean sslEnabled = false;
    private SSLFactoryProviderable sslFactoryProvider;

    protected MqttClientTask(Builder builder) {
        super(builder);

        this.sslEnabled = builder.sslEnabled;
        this.sslFactoryProvider = builder.sslFactoryProvider;
    }

    @Override
    protected MqttClient createClient() {
        // A new client is made per call, using the SSL settings captured when the task was
        // constructed.
        return new PahoMqttClientImpl(this.sslEnabled, this.sslFactoryProvider);
    }

    public static final Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends XLinkMqttClientTask.Builder {
        private boolean sslEnabled = false;
        private SSLFactoryProviderable sslFactoryProvider;

        public Builder setSslEnabled(boolean sslEnabled) {
            this.sslEnabled = sslEnabled;
            return this;
        }

        public Builder setSslFactoryProvider(SSLFactoryProviderable sslFactoryProvider) {
            this.sslFactoryProvider = sslFactoryProvider;
            return this;
        }

        public MqttClientTask create() {
            // The tag is set on the builder before the task is constructed from it, combining a
            // fixed prefix with the builder's tag suffix.
            setTag("TASK_TAG_PREFIX_MQTT_CLIENT_" + getTaskTagSuffix());
            return new MqttClientTask(this);
        }

        @Override
        public BaseMqttClientTask createTask() {
            return create();
        }

        @Override
        public Task build() {
            return create();
        }
    }
}
