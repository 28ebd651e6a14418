/*
 * Supplies the SDK's default object for each hook of InterceptorProvider. Every getter builds new
 * objects on each call, so two calls never return the same list or instance. The local and cloud
 * data interceptors wrap whatever LocalMQTTClientManager.getInstance() and
 * CloudMQTTClientManager.getInstance() return. XLinkSDK.init reads the error-code interceptors and
 * the protocol processor from the config's provider, so for those two hooks this class decides
 * what is registered.
 */
package cn.aldevia.sdk.v5.module.main;

import cn.aldevia.sdk.core.error.ErrorCodeInterceptor;
import cn.aldevia.sdk.core.error.XLinkCoreErrorCodeInterceptor;
import cn.aldevia.sdk.core.java.cloud.XLinkCoreCloudDataInterceptor;
import cn.aldevia.sdk.core.java.inner.ClientInfoRequester;
import cn.aldevia.sdk.core.java.inner.LocalClientInfoRequester;
import cn.aldevia.sdk.core.java.inner.LocalSessionHandler;
import cn.aldevia.sdk.core.java.inner.PassThroughPermissionChecker;
import cn.aldevia.sdk.core.java.inner.PermissionChecker;
import cn.aldevia.sdk.core.java.inner.SessionManager;
import cn.aldevia.sdk.core.java.local.XLinkCoreLocalDataInterceptor;
import cn.aldevia.sdk.core.java.mqtt.CloudMQTTClientManager;
import cn.aldevia.sdk.core.java.mqtt.LocalMQTTClientManager;
import cn.aldevia.sdk.core.java.mqtt.PublishListener;
import cn.aldevia.sdk.core.java.mqtt.CloudDataInterceptor;
import cn.aldevia.sdk.core.protocol.ProtocolProvider;
import cn.aldevia.sdk.core.protocol.SessionTopicProtocolImpl;
import cn.aldevia.sdk.v5.manager.DeviceManageInterceptor;
import cn.aldevia.sdk.v5.manager.XLinkCoreDeviceManageInterceptor;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * 默认的拦截器提供者实现，仅提供SDK需要的默认拦截器实现。
 *
 * @see InterceptorProvider
 */
class InterceptorProviderImpl implements InterceptorProvider {

    /**
     * Package-private, so only code in this package can create the default provider.
     */
    InterceptorProviderImpl(){}

    @NotNull
    @Override
    public Collection<PublishListener> getLocalDataInterceptors() {
        // A new ArrayList is built on each call, so a caller may add its own PublishListener to
        // the result without changing what later calls return.
        Collection<PublishListener> interceptors = new ArrayList<>();
        interceptors.add(new XLinkCoreLocalDataInterceptor(LocalMQTTClientManager.getInstance()));
        return interceptors;
    }

    @NotNull
    @Override
    public Collection<CloudDataInterceptor> getCloudDataInterceptors() {
        Collection<CloudDataInterceptor> interceptors = new ArrayList<>();
        // Same pattern as the local list, but the cloud interceptor is bound to the cloud MQTT
        // manager instead of the local one.
        interceptors.add(new XLinkCoreCloudDataInterceptor(CloudMQTTClientManager.getInstance()));
        return interceptors;
    }

    @NotNull
    @Override
    public DeviceManageInterceptor getDeviceManageInterceptor() {
        // A new interceptor is returned on each call; callers that need one shared instance must
        // keep the first result.
        return new XLinkCoreDeviceManageInterceptor();
    }

    @NotNull
    @Override
    public SessionManager getSessionHandler() {
        return new LocalSessionHandler();
    }

    @NotNull
    @Override
    public PermissionChecker getMessageCodec() {
        return new PassThroughPermissionChecker();
    }

    @NotNull
    @Override
    public ClientInfoRequester getConnectionCallback() {
        return new LocalClientInfoRequester();
    }

    @NotNull
    @Override
    public ProtocolProvider getProtocolProcessor() {
        return new SessionTopicProtocolImpl();
    }

    @NotNull
    @Override
    public Collection<ErrorCodeInterceptor> getErrorCodeInterceptors() {
        // XLinkSDK.init registers every element of this list with XLinkErrorCodeHelper, so an
        // interceptor added here takes part in error-code handling from init onward.
        Collection<ErrorCodeInterceptor> interceptors = new ArrayList<>();
        interceptors.add(new XLinkCoreErrorCodeInterceptor());
        return interceptors;
    }
}
