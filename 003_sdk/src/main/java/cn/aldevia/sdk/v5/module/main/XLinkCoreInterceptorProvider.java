/*
 * Supplies the default interceptors of XLinkSDK to the core layer through CoreInterceptorProvider.
 * Each factory method builds a fresh XLinkCore implementation on every call. The collection
 * methods wrap their single interceptor in a new ArrayList, so callers get their own list and a
 * new interceptor object each time.
 */
package cn.aldevia.sdk.v5.module.main;

import cn.aldevia.sdk.core.CoreInterceptorProvider;
import cn.aldevia.sdk.core.bridge.OperationHandlerInterceptor;
import cn.aldevia.sdk.core.error.ErrorCodeInterceptor;
import cn.aldevia.sdk.core.error.XLinkCoreErrorCodeInterceptor;
import cn.aldevia.sdk.core.java.cloud.XLinkCoreCloudDataInterceptor;
import cn.aldevia.sdk.core.java.inner.DeviceClientInterceptor;
import cn.aldevia.sdk.core.java.inner.SessionActionInterceptor;
import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceClientInterceptor;
import cn.aldevia.sdk.core.java.inner.XLinkCoreLocalSessionInterceptor;
import cn.aldevia.sdk.core.java.local.XLinkCoreLocalDataInterceptor;
import cn.aldevia.sdk.core.java.mqtt.CloudMQTTClientManager;
import cn.aldevia.sdk.core.java.mqtt.LocalMQTTClientManager;
import cn.aldevia.sdk.core.java.mqtt.PublishListener;
import cn.aldevia.sdk.core.java.mqtt.CloudDataInterceptor;
import cn.aldevia.sdk.core.protocol.ProtocolInterceptor;
import cn.aldevia.sdk.core.protocol.XLinkCoreProtocolInterceptor;
import cn.aldevia.sdk.v5.manager.DeviceManageInterceptor;
import cn.aldevia.sdk.v5.manager.XLinkCoreDeviceManageInterceptor;
import cn.aldevia.sdk.v5.manager.XLinkCoreOperationHandlerInterceptor;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * XLinkSDK领域默认的拦截器提供类
 * 对象只在XLinkSDK内部生成，不暴露给用户
 */
class XLinkCoreInterceptorProvider implements CoreInterceptorProvider {

    // Operation Handler
    @Override
    public @NotNull OperationHandlerInterceptor getOperationHandler() {
        // A new handler is made per call; this provider holds no fields and caches nothing.
        return new XLinkCoreOperationHandlerInterceptor();
    }

    // DataInterceptor

    @Override
    public @NotNull Collection<PublishListener> createLocalDataInterceptor() {
        Collection<PublishListener> dataInterceptors = new ArrayList<>();
        // The local data interceptor is bound to the manager returned by
        // LocalMQTTClientManager.getInstance, and the cloud one below to
        // CloudMQTTClientManager.getInstance, so every interceptor built here shares those
        // managers.
        dataInterceptors.add(new XLinkCoreLocalDataInterceptor(LocalMQTTClientManager.getInstance()));
        return dataInterceptors;
    }

    @Override
    public @NotNull Collection<CloudDataInterceptor> createCloudDataInterceptor() {
        Collection<CloudDataInterceptor> dataInterceptors = new ArrayList<>();
        dataInterceptors.add(new XLinkCoreCloudDataInterceptor(CloudMQTTClientManager.getInstance()));
        return dataInterceptors;
    }

    // Device Manage Interceptor
    public @NotNull DeviceManageInterceptor createDeviceManageInterceptor() {
        // Returns a new XLinkCoreDeviceManageInterceptor on each call, like the other factory
        // methods.
        return new XLinkCoreDeviceManageInterceptor();
    }

    // Session Action
    @Override
    public @NotNull SessionActionInterceptor createLocalSessionInterpcetor() {
        return new XLinkCoreLocalSessionInterceptor();
    }

    // Device Client
    @Override
    public @NotNull DeviceClientInterceptor createDeviceClientInterceptor() {
        return new XLinkCoreDeviceClientInterceptor();
    }

    // Protocol
    @Override
    public @NotNull ProtocolInterceptor createProtocolInterceptor() {
        return new XLinkCoreProtocolInterceptor();
    }

    // Error Code
    @Override
    public @NotNull Collection<ErrorCodeInterceptor> createErrorCodeInterceptor() {
        // A one-element list holding the XLinkCore error-code interceptor, built fresh on every
        // call.
        Collection<ErrorCodeInterceptor> errorCodeInterceptors = new ArrayList<>();
        errorCodeInterceptors.add(new XLinkCoreErrorCodeInterceptor());
        return errorCodeInterceptors;
    }
}
