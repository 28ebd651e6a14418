/*
 * Supplies the Paho-based underlying client for BaseMQTTClient, built from the HTTP tunnel flag
 * and SSL factory provider held in CloudClientConfig.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.core.java.SSLFactoryProviderable;

import org.jetbrains.annotations.NotNull;

public class CloudMQTTClient extends BaseMQTTClient {

    public CloudMQTTClient(@NotNull ClientConfig config) {
        super(config);
    }

    @Override
    protected MqttClientInterface createClient() {
        // This runs during the superclass constructor and casts the config, so it must be a
        // CloudClientConfig even though the constructor accepts any ClientConfig.
        CloudClientConfig config = getConfig();
        return new PahoMqttClientImpl(config.enableHttpTunnel, config.sslFactoryProvider);
    }

    public static class CloudClientConfig extends ClientConfig<CloudClientConfig> {
        /**
         * The tunnel is off and the provider is null unless the setters are called.
         */
        private boolean enableHttpTunnel = false;
        private SSLFactoryProviderable sslFactoryProvider;

        public CloudClientConfig(String host) {
            super(host);
        }

        public CloudClientConfig setEnableHTTPTunnel(boolean enable) {
            this.enableHttpTunnel = enable;
            return this;
        }

        public CloudClientConfig setSSLFactoryProvider(SSLFactoryProviderable provider) {
            this.sslFactoryProvider = provider;
            return this;
        }
    }
}
