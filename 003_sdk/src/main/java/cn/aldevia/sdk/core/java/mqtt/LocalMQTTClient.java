/*
 * Gives BaseMQTTClient a LocalMqttClientImpl as the underlying MQTT client.
 */
package cn.aldevia.sdk.core.java.mqtt;

import org.jetbrains.annotations.NotNull;

public class LocalMQTTClient extends BaseMQTTClient {

    public LocalMQTTClient(@NotNull ClientConfig config) {
        super(config);
    }

    /**
     * Returns a new LocalMqttClientImpl on each call.
     */
    @Override
    protected MqttClientInterface createClient() {
        return new LocalMqttClientImpl();
    }

    public static class LocalClientConfig extends ClientConfig<LocalClientConfig> {

        public LocalClientConfig(String host) {
            super(host);
        }
    }
}
