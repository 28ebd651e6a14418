/*
 * Declares the two halves of the core SDK configuration contract. ConfigSetter is a generic fluent
 * builder: every setter returns the builder type B so calls can be chained, and build() produces
 * the config type C. ConfigGetter is the read-only view of the resulting settings. Both interfaces
 * hold only abstract methods, so no defaults, state or validation live here. Rules such as
 * accepted port ranges or timeout units belong to the implementations.
 */
package cn.aldevia.sdk.core;

import cn.aldevia.restful.NetworkClientProcessor;
import cn.aldevia.restful.api.plugin.PluginTypeEnum;
import cn.aldevia.sdk.common.BaseLog;
import cn.aldevia.sdk.common.crash.CrashInfoProviderable;
import cn.aldevia.sdk.common.http.HttpConfig;
import cn.aldevia.sdk.core.java.SSLFactoryProviderable;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CoreConfigContact {
    /**
     * Setters return B, which is bounded by XLinkCoreConfig.BaseCoreBuilder, so a chained result
     * can be passed wherever a BaseCoreBuilder is expected; build() returns C, which is bounded by
     * XLinkCoreConfig.
     */
    interface ConfigSetter<B extends XLinkCoreConfig.BaseCoreBuilder, C extends XLinkCoreConfig> {
        B withBuilder(XLinkCoreConfig.BaseCoreBuilder builder);

        B withXlinkConfig(@Nullable XLinkCoreConfig xlinkConfig);

        B setIsNotifyAllUpdateEvent(boolean isNotifyAllUpdateEvent);

        @Deprecated
        B setIsNotifyCloudProbeResult(boolean isNotifyCloudProbeResult);

        B setDebug(boolean debug);

        B setLocalNetworkAutoConnection(boolean localNetworkAutoConnection);

        B setProtocolVersionSupportedFlags(int protocolVersionSupportedFlags);

        B setIsUseJavaHttp(boolean isUseJavaHttp);

        B setHttpConfig(HttpConfig httpConfig);

        B setLogConfig(BaseLog.Config logConfig);

        B setAutoDumpCrash(boolean isAutoDumpCrash);

        B setCrashInfoProviderable(CrashInfoProviderable crashInfoProviderable);

        B setCloudServer(String address,int port);

        B setApiServer(String address,int port);

        B setNetworkClientProcessor(NetworkClientProcessor networkClientProcessor);

        B setAuthResource(String value);

        B setMQTTClientVersion(int version);

        B setEnableSSL(boolean enable);

        B setSSLFactoryProvider(SSLFactoryProviderable sslFactoryProvider);

        B setDefaultTaskTimeout(int defaultTaskTimeout);

        B setLocalTaskTimeout(int localTaskTimeout);

        B setCloudTaskTimeout(int cloudTaskTimeout);

        B setConnectCloudAfterAuthorizationFinished(boolean connectCloudAfterAuthorizationFinished);

        B setDebugGateway(boolean debugGateway);

        B setDebugMqtt(boolean debugMqtt);

        /**
         * Each call carries one type and id pair; ConfigGetter exposes plugin ids as a Map keyed
         * by PluginTypeEnum, which can hold only one id per type.
         */
        B setPluginId(PluginTypeEnum pluginType, String projectProductId);

        @NotNull
        C build(); //最终生产出传入的类，将参数传递给当前类
    }

    interface ConfigGetter {
        boolean isNotifyAllUpdateEvent();

        @Deprecated
        boolean isNotifyCloudProbeResult();

        boolean isDebug();

        boolean isEnableLocalNetworkAutoConnection();

        int getProtocolVersionSupportedFlags();

        boolean isUseJavaHttp();

        @Nullable
        HttpConfig getHttpConfig();

        @NotNull
        BaseLog.Config getLogConfig();

        boolean isAutoDumpCrash();

        @Nullable
        CrashInfoProviderable getCrashInfoProviderable();

        @NotNull
        String getServerAddress();

        int getServerPort();

        String getApiServerUrl();

        int getApiServerPort();

        @Nullable
        NetworkClientProcessor getNetworkClientProcessor();

        @Nullable
        String getAuthResource();

        int getMQTTClientVersion();

        boolean isEnableSSL();

        @Nullable
        SSLFactoryProviderable getSSLFactoryProvider();

        @NotNull
        CoreInterceptorProvider getInterceptorProvider();

        int getDefaultTaskTimeout();

        int getLocalTaskTimeout();

        int getCloudTaskTimeout();

        boolean isConnectCloudAfterAuthorizationFinished();

        boolean isEnableGatewayDebug();

        boolean isEnableMqttDebug();

        /**
         * This getter carries no nullability annotation, so the contract does not promise a
         * non-null map.
         */
        Map<PluginTypeEnum,String> getPluginIdMap();
    }
}
