/*
 * Collects the SDK's settings behind read-only getters. An XLinkConfig keeps a reference to the
 * BaseBuilder that built it rather than a copy, so every getter reads that builder's current
 * field. The two exceptions are getTaskConfig and getXLinkApiConfig, which return library
 * defaults. The constructor and updateConfig both run one cross-field check: crash dumping needs a
 * crash info provider. BaseBuilder carries the fields and chained setters. Its type parameters let
 * a subclass return its own builder type from every setter and produce its own config type from
 * build(). The concrete Builder supplies an InterceptorProviderImpl.
 */
package cn.aldevia.sdk.v5.module.main;

import cn.aldevia.restful.NetworkClientProcessor;
import cn.aldevia.restful.XLinkApiConfig;
import cn.aldevia.restful.api.plugin.PluginTypeEnum;
import cn.aldevia.sdk.common.BaseLog;
import cn.aldevia.sdk.common.crash.CrashInfoProviderable;
import cn.aldevia.sdk.common.http.HttpConfig;
import cn.aldevia.sdk.core.constant.CoreConstant;
import cn.aldevia.sdk.core.java.SSLFactoryProviderable;
import cn.aldevia.sdk.task.TaskConfig;
import cn.aldevia.sdk.task.TaskExecutor;
import cn.aldevia.sdk.v5.listener.XLinkCloudListener;
import cn.aldevia.sdk.v5.listener.XLinkDataListener;
import cn.aldevia.sdk.v5.listener.XLinkDeviceStateListener;
import cn.aldevia.sdk.v5.listener.XLinkUserListener;
import cn.aldevia.sdk.v5.manager.XLinkDataPointPolicy;
import cn.aldevia.sdk.v5.manager.XLinkSendDataPolicy;
import cn.aldevia.sdk.v5.manager.XLinkUser;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class XLinkConfig {
    /**
     * This is the builder instance itself, not a snapshot. Any setter called on that builder after
     * build() changes what this config reports.
     */
    protected BaseBuilder mBuilder;

    /**
     * Builds from a fresh Builder, so every getter returns the field defaults. For example, the
     * server port is 1884, the API port is 443 and SSL is on.
     */
    public static XLinkConfig defaultConfig() {
        return newBuilder().build();
    }

    protected XLinkConfig(BaseBuilder builder) {
        mBuilder = builder;
        setBaseConfig(builder);
    }

    private void setBaseConfig(BaseBuilder builder) {
        // A null builder skips validation. The check is only meaningful once the fields exist.
        if (builder == null) return;

        // The check runs here rather than in the two setters because those setters may be called
        // in either order. Calling setAutoDumpCrash(true) without a provider therefore fails at
        // build(), with an IllegalArgumentException.
        if (builder.autoDumpCrash) {
            if (builder.crashInfoProviderable == null) {
                throw new IllegalArgumentException("when 'setAutoDumpCrash(true)','setCrashInfoProviderable(obj)' the params can not be null");
            }
        }

    }

    /**
     * Replaces the builder reference with the one held by config. Afterwards both configs share a
     * single builder, so later setter calls on it affect both. A null argument leaves this config
     * unchanged. The method returns this so calls can be chained.
     */
    public XLinkConfig updateConfig(XLinkConfig config) {
        if (config != null) {
            mBuilder = config.mBuilder;
            setBaseConfig(mBuilder);
        }

        return this;
    }

    public boolean isNotifyAllUpdateEvent() {
        return mBuilder.notifyAllUpdateEvent;
    }

    public boolean isDebug() {
        return mBuilder.debug;
    }

    public boolean isEnabledLocalNetworkAutoConnection() {
        return mBuilder.enableLocalNetworkAutoConnection;
    }

    /**
     * Set through setProtocolVersionSupportedFlags. The value defaults to 2.
     */
    public int getDeviceVersionSupportedFlags() {
        return mBuilder.deviceVersionSupportedFlags;
    }

    public boolean isUseJavaHttp() {
        return mBuilder.useJavaHttp;
    }

    public String getApiServerUrl() {
        return mBuilder.apiServerUrl;
    }

    public int getApiServerPort() {
        return mBuilder.apiServerPort;
    }

    public Map<PluginTypeEnum, String> getPluginIdMap() {
        return mBuilder.pluginIdMap;
    }

    public int getTaskTimeout() {
        return mBuilder.taskTimeout;
    }

    public int getLocalTaskTimeout() {
        return mBuilder.localTaskTimeout;
    }

    public int getCloudTaskTimeout() {
        return mBuilder.cloudTaskTimeout;
    }

    public int getTaskDependenceTimeout() {
        return mBuilder.taskDependenceTimeout;
    }

    public TaskExecutor getTaskExecutor() {
        return mBuilder.taskExecutor;
    }

    public boolean isEnableSSL() {
        return mBuilder.enableSSL;
    }

    public SSLFactoryProviderable getSSLFactoryProviderable() {
        return mBuilder.sslFactoryProviderable;
    }

    public boolean isEnableHttpTunnel() {
        return mBuilder.enableHttpTunnel;
    }

    public String getAuthResource() {
        return mBuilder.authResource;
    }

    public String getSSLTrustStoreFileName() {
        return mBuilder.sslTrustStoreFileName;
    }

    public String getSSLTrustStroePassword() {
        return mBuilder.sslTrustStorePassword;
    }

    public String getServerAddress() {
        return mBuilder.serverAddress;
    }

    public int getServerPort() {
        return mBuilder.serverPort;
    }

    public boolean isEnableGatewayDebug() {
        return mBuilder.debugGateway;
    }

    public boolean isEnableMqttDebug() {
        return mBuilder.debugMqtt;
    }

    public HttpConfig getHttpConfig() {
        return mBuilder.httpConfig;
    }

    public BaseLog.Config getLogConfig() {
        return mBuilder.logConfig;
    }

    public boolean isAutoDumpCrash() {
        return mBuilder.autoDumpCrash;
    }

    public NetworkClientProcessor getNeworkClientProcessor() {
        return mBuilder.networkClientProcessor;
    }

    public CrashInfoProviderable getCrashInfoProviderable() {
        return mBuilder.crashInfoProviderable;
    }

    /**
     * This does not read the builder. It returns TaskConfig.defaultConfig(), so the builder's
     * timeouts and executor are available only through their own getters, not through this object.
     */
    @NotNull
    public TaskConfig getTaskConfig() {
        return TaskConfig.defaultConfig();
    }

    /**
     * Like getTaskConfig, this ignores the builder and returns XLinkApiConfig.defaultConfig().
     */
    @NotNull
    public XLinkApiConfig getXLinkApiConfig() {
        return XLinkApiConfig.defaultConfig();
    }

    public XLinkCloudListener getXLinkCloudListener() {
        return mBuilder.xLinkCloudListener;
    }

    public XLinkUserListener getUserListener() {
        return mBuilder.userListener;
    }

    public boolean isConnectCloudAfterAuthorizationFinished() {
        return mBuilder.connectCloudAfterAuthorizationFinished;
    }

    public XLinkSendDataPolicy getSendDataPolicy() {
        return mBuilder.sendDataPolicy;
    }

    public XLinkDataPointPolicy getDataPointPolicy() {
        return mBuilder.dataPointPolicy;
    }

    public XLinkDataListener getDataListener() {
        return mBuilder.dataListener;
    }

    public XLinkDeviceStateListener getDeviceStateListener() {
        return mBuilder.deviceStateListener;
    }

    @NotNull
    public InterceptorProvider getInterpcetorProvider() {
        return mBuilder.interceptorProvider;
    }

    public XLinkUser getXLinkUser() {
        return mBuilder.xLinkUser;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Concrete builder for XLinkConfig. Each instance gets its own InterceptorProviderImpl, and
     * build() wraps this builder without copying it.
     */
    public static class Builder extends BaseBuilder<Builder, XLinkConfig> {

        public Builder() {
            super(new InterceptorProviderImpl());
        }

        @NotNull
        @Override
        public XLinkConfig build() {
            return new XLinkConfig(this);
        }
    }

    /**
     * B is the concrete builder type that every setter returns through an unchecked cast. C is the
     * product of build(). A subclass must pass its own type as B. Because the cast is erased, a
     * wrong B only fails where the caller uses the returned value.
     */
    @SuppressWarnings("unchecked")
    public static abstract class BaseBuilder<B, C> {
        private boolean notifyAllUpdateEvent = false;
        private boolean notifyCloudProbeResult = false;
        private boolean debug = false;

        private boolean useJavaHttp = false;

        /**
         * Each builder starts with its own default log config. withBuilder and setLogConfig
         * replace it by reference, and setLogConfig accepts null.
         */
        private BaseLog.Config logConfig = new BaseLog.Config();

        private HttpConfig httpConfig;

        private boolean autoDumpCrash = false;

        private CrashInfoProviderable crashInfoProviderable = null;

        private boolean connectCloudAfterAuthorizationFinished = true;

        /**
         * Null until set. setAuthResource limits it to 16 characters.
         */
        private String authResource;

        /**
         * Default cloud server endpoint. setCloudServer replaces the address and port together,
         * without validating either.
         */
        private String serverAddress = "mqtt.iot-cloud.example";
        private int serverPort = 1884;

        private String apiServerUrl = "https://api.iot-cloud.example";
        private int apiServerPort = 443;

        private NetworkClientProcessor networkClientProcessor;

        private boolean debugGateway = false;
        private boolean debugMqtt = false;

        private boolean enableSSL = true;
        private boolean enableLocalNetworkAutoConnection = false;
        
        private int deviceVersionSupportedFlags = 2;

        private boolean enableHttpTunnel = false;
        private String sslTrustStoreFileName = "";
        private String sslTrustStorePassword = "";
        private SSLFactoryProviderable sslFactoryProviderable;

        /**
         * The fallback for a value of zero or less in setDefaultTaskTimeout. The local and cloud
         * timeouts use CoreConstant defaults for the same purpose.
         */
        private int taskTimeout = 15000;
        private int localTaskTimeout = CoreConstant.DEFAULT_LOCAL_TASK_TIMEOUT_NORMAL;
        private int cloudTaskTimeout = CoreConstant.DEFAULT_CLOUD_TASK_TIMEOUT_NORMAL;
        private int taskDependenceTimeout = 15000;
        /**
         * Evaluated once per builder when it is created, taking the executor from a default
         * TaskConfig.
         */
        private TaskExecutor taskExecutor = TaskConfig.defaultConfig().getTaskExecutor();

        private XLinkCloudListener xLinkCloudListener;

        private XLinkUserListener userListener;

        /**
         * Never null. The initial value is non-null, setXLinkUser ignores null, and withBuilder
         * copies from another builder that keeps the same rule.
         */
        private XLinkUser xLinkUser = new XLinkUser();
        /**
         * Also never null, for the same reasons: setSendDataPolicy drops null and withBuilder
         * copies a value that is itself never null.
         */
        private XLinkSendDataPolicy sendDataPolicy = XLinkSendDataPolicy.AUTO;
        private XLinkDeviceStateListener deviceStateListener;
        private XLinkDataListener dataListener;
        /**
         * Unlike the two fields above, this one can become null, because setDataPointPolicy stores
         * null as given.
         */
        private XLinkDataPointPolicy dataPointPolicy = XLinkDataPointPolicy.NOTIFY_ALL;
        /**
         * getPluginIdMap returns this live map. Entries added or removed through the returned map
         * change the builder, and any config built from it.
         */
        private Map<PluginTypeEnum, String> pluginIdMap = new HashMap<>();

        private InterceptorProvider interceptorProvider;

        /**
         * Supplied by the subclass and never copied by withBuilder, so each builder keeps the
         * provider it was constructed with.
         */
        protected BaseBuilder(@NotNull InterceptorProvider provider) {
            interceptorProvider = provider;
        }

        /**
         * Copies every field except interceptorProvider from the given builder. Object fields are
         * copied by reference, including the log and HTTP configs, the user, the listeners and
         * pluginIdMap. After copying, setPluginId on either builder writes into the same map. A
         * null argument changes nothing. The raw BaseBuilder parameter accepts a builder of any
         * subclass.
         */
        public B withBuilder(BaseBuilder builder) {
            if (builder != null) {
                this.notifyAllUpdateEvent = builder.notifyAllUpdateEvent;
                this.notifyCloudProbeResult = builder.notifyCloudProbeResult;
                this.debug = builder.debug;
                this.useJavaHttp = builder.useJavaHttp;
                this.httpConfig = builder.httpConfig;
                this.logConfig = builder.logConfig;
                this.autoDumpCrash = builder.autoDumpCrash;
                this.crashInfoProviderable = builder.crashInfoProviderable;
                this.connectCloudAfterAuthorizationFinished = builder.connectCloudAfterAuthorizationFinished;
                this.authResource = builder.authResource;
                this.serverAddress = builder.serverAddress;
                this.serverPort = builder.serverPort;
                this.apiServerUrl = builder.apiServerUrl;
                this.apiServerPort = builder.apiServerPort;
                this.networkClientProcessor = builder.networkClientProcessor;
                this.debugGateway = builder.debugGateway;
                this.debugMqtt = builder.debugMqtt;
                this.enableLocalNetworkAutoConnection = builder.enableLocalNetworkAutoConnection;
                this.deviceVersionSupportedFlags = builder.deviceVersionSupportedFlags;
                this.enableSSL = builder.enableSSL;
                this.enableHttpTunnel = builder.enableHttpTunnel;
                this.sslTrustStoreFileName = builder.sslTrustStoreFileName;
                this.sslTrustStorePassword = builder.sslTrustStorePassword;
                this.sslFactoryProviderable = builder.sslFactoryProviderable;
                this.taskTimeout = builder.taskTimeout;
                this.localTaskTimeout = builder.localTaskTimeout;
                this.cloudTaskTimeout = builder.cloudTaskTimeout;
                this.taskDependenceTimeout = builder.taskDependenceTimeout;
                this.taskExecutor = builder.taskExecutor;
                this.xLinkCloudListener = builder.xLinkCloudListener;
                this.userListener = builder.userListener;
                this.xLinkUser = builder.xLinkUser;
                this.sendDataPolicy = builder.sendDataPolicy;
                this.deviceStateListener = builder.deviceStateListener;
                this.dataListener = builder.dataListener;
                this.dataPointPolicy = builder.dataPointPolicy;
                this.pluginIdMap = builder.pluginIdMap;
            }
            return (B) this;
        }

        /**
         * Copies from the builder behind config, with the same shared references. For example,
         * after withXlinkConfig(c), calling setPluginId on this builder also changes
         * c.getPluginIdMap().
         */
        public B withXlinkConfig(XLinkConfig config) {
            if (config != null) {
                withBuilder(config.mBuilder);
            }
            return (B) this;
        }

        public B setIsNotifyAllUpdateEvent(boolean isNotifyAllEvent) {
            notifyAllUpdateEvent = isNotifyAllEvent;
            return (B) this;
        }

        /**
         * Only stores the flag, which withBuilder carries along. No getter in XLinkConfig reads
         * it.
         */
        @Deprecated
        public B setIsNotifyCloudProbeResult(boolean isNotify) {
            notifyCloudProbeResult = isNotify;
            return (B) this;
        }

        public B setDebug(boolean debug) {
            this.debug = debug;
            return (B) this;
        }

        public B setLocalNetworkAutoConnection(boolean autoConnection) {
            enableLocalNetworkAutoConnection = autoConnection;
            return (B) this;
        }

        public B setProtocolVersionSupportedFlags(int flag) {
            this.deviceVersionSupportedFlags = flag;
            return (B) this;
        }

        public B setIsUseJavaHttp(boolean useJavaHttp) {
            this.useJavaHttp = useJavaHttp;
            return (B) this;
        }

        public B setHttpConfig(HttpConfig config) {
            httpConfig = config;
            return (B) this;
        }

        public B setLogConfig(BaseLog.Config config) {
            logConfig = config;
            return (B) this;
        }

        /**
         * Turning this on requires setCrashInfoProviderable with a non-null provider before
         * build(). Otherwise construction throws.
         */
        public B setAutoDumpCrash(boolean autoDumpCrash) {
            this.autoDumpCrash = autoDumpCrash;
            return (B) this;
        }

        public B setCrashInfoProviderable(CrashInfoProviderable providerable) {
            this.crashInfoProviderable = providerable;
            return (B) this;
        }

        public B setCloudServer(String url, int port) {
            serverAddress = url;
            serverPort = port;
            return (B) this;
        }

        public B setApiServer(String url, int port) {
            apiServerUrl = url;
            apiServerPort = port;
            return (B) this;
        }

        public B setNetworkClientProcessor(NetworkClientProcessor processor) {
            networkClientProcessor = processor;
            return (B) this;
        }

        /**
         * Checked before storing, so a rejected value leaves the previous one in place. A
         * 16-character value is accepted and a 17-character one throws. Null passes and clears the
         * field.
         */
        public B setAuthResource(String value) {
            if (value != null && value.length() > 16) {
                throw new RuntimeException("auth resource length can not be greater than 16");
            }

            authResource = value;
            return (B) this;
        }

        public B setEnableSSL(boolean enableSSL) {
            this.enableSSL = enableSSL;
            return (B) this;
        }

        public B setSSLFactoryProvider(SSLFactoryProviderable provider) {
            this.sslFactoryProviderable = provider;
            return (B) this;
        }

        /**
         * Zero or negative values fall back to 15000. For example, 0 gives 15000, -5 gives 15000,
         * and 3000 is kept as 3000.
         */
        public B setDefaultTaskTimeout(int timeout) {
            taskTimeout = timeout <= 0 ? 15000 : timeout;
            return (B) this;
        }

        /**
         * Zero or negative values fall back to CoreConstant.DEFAULT_LOCAL_TASK_TIMEOUT_NORMAL. Any
         * positive value is stored as is.
         */
        public B setLocalTaskTimeout(int timeout) {
            localTaskTimeout = timeout <= 0 ? CoreConstant.DEFAULT_LOCAL_TASK_TIMEOUT_NORMAL : timeout;
            return (B) this;
        }

        /**
         * Same rule as the local timeout, with CoreConstant.DEFAULT_CLOUD_TASK_TIMEOUT_NORMAL as
         * the fallback.
         */
        public B setCloudTaskTimeout(int timeout) {
            cloudTaskTimeout = timeout <= 0 ? CoreConstant.DEFAULT_CLOUD_TASK_TIMEOUT_NORMAL : timeout;
            return (B) this;
        }

        public B setXLinkCloudListener(XLinkCloudListener listener) {
            this.xLinkCloudListener = listener;
            return (B) this;
        }

        public B setDataListener(XLinkDataListener dataListener) {
            this.dataListener = dataListener;
            return (B) this;
        }

        public B setConnectCloudAfterAuthorizationFinished(boolean connectCloudAfterAuthorizationFinished) {
            this.connectCloudAfterAuthorizationFinished = connectCloudAfterAuthorizationFinished;
            return (B) this;
        }

        public B setUserListener(XLinkUserListener userListener) {
            this.userListener = userListener;
            return (B) this;
        }

        /**
         * A null policy is ignored and the previous one, AUTO by default, stays. This keeps
         * getSendDataPolicy non-null.
         */
        public B setSendDataPolicy(XLinkSendDataPolicy sendDataPolicy) {
            if (sendDataPolicy != null) {
                this.sendDataPolicy = sendDataPolicy;
            }

            return (B) this;
        }

        public B setDeviceStateListener(XLinkDeviceStateListener deviceStateListener) {
            this.deviceStateListener = deviceStateListener;
            return (B) this;
        }

        /**
         * Null is ignored, so the builder keeps its current user.
         */
        public B setXLinkUser(XLinkUser user) {
            if (user != null) {
                this.xLinkUser = user;
            }

            return (B) this;
        }

        /**
         * Unlike setSendDataPolicy, this stores null as given.
         */
        public B setDataPointPolicy(XLinkDataPointPolicy pointPolicy) {
            this.dataPointPolicy = pointPolicy;
            return (B) this;
        }

        public B setDebugGateway(boolean enable) {
            debugGateway = enable;
            return (B) this;
        }

        public B setDebugMqtt(boolean enable) {
            debugMqtt = enable;
            return (B) this;
        }

        /**
         * A null type is ignored. A null id is stored as the value. Setting the same type again
         * replaces the earlier id.
         */
        public B setPluginId(PluginTypeEnum type, String pluginId) {
            if (type != null) {
                pluginIdMap.put(type, pluginId);
            }
            return (B) this;
        }

        /**
         * Subclasses decide what C is. Builder returns a new XLinkConfig that holds this builder
         * by reference.
         */
        @NotNull
        public abstract C build();
    }
}
