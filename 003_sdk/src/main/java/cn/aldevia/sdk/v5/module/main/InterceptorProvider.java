package cn.aldevia.sdk.v5.module.main;

import cn.aldevia.sdk.core.CoreCallback;
import cn.aldevia.sdk.core.error.ErrorCodeInterceptor;
import cn.aldevia.sdk.core.java.inner.ClientInfoRequester;
import cn.aldevia.sdk.core.java.inner.PermissionChecker;
import cn.aldevia.sdk.core.java.inner.SessionManager;
import cn.aldevia.sdk.core.java.mqtt.PublishListener;
import cn.aldevia.sdk.core.java.mqtt.CloudDataInterceptor;
import cn.aldevia.sdk.core.protocol.ProtocolProvider;
import cn.aldevia.sdk.v5.manager.DeviceManageInterceptor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * 拦截器的提供者接口，可用于与各个层构造者、维护对外的接口等；
 * 如需在{@link #getLocalDataInterceptors} 中插入自己的拦截器，需实现{@link cn.aldevia.sdk.core.java.mqtt.PublishListener}。
 * 如需在{@link #getCloudDataInterceptors} 中插入自己的拦截器，需实现{@link CloudDataInterceptor}。
 * 如需在{@link #getDeviceManageInterceptor} 中插入自己的拦截器，需实现{@link cn.aldevia.sdk.v5.manager.DeviceManageInterceptor}。
 * @see InterceptorProviderImpl
 */
public interface InterceptorProvider extends CoreCallback {

    /**
     * 本地通道消息的接口
     * @return 本地通道消息的拦截器集合
     */
    @NotNull
    Collection<PublishListener> getLocalDataInterceptors();

    /**
     * 云通道消息的拦截接口
     * @return 云通道消息的拦截器集合
     */
    @NotNull
    Collection<CloudDataInterceptor> getCloudDataInterceptors();

    /**
     * 设备管理器的拦截接口
     * @return 设备管理器的拦截器
     */
    @NotNull
    DeviceManageInterceptor getDeviceManageInterceptor();

    /**
     * 本地设备连接管理器
     * @return 本地设备连接管理器
     */
    @NotNull
    SessionManager getSessionHandler();

    /**
     * 消息权限校验器
     * @return 消息权限校验器
     */
    @NotNull
    PermissionChecker getMessageCodec();

    /**
     * 本地设备连接请求器
     * @return 本地设备连接请求器
     */
    @NotNull
    ClientInfoRequester getConnectionCallback();

    /**
     * SDK协议处理器
     * @return SDK协议处理器
     */
    @NotNull
    ProtocolProvider getProtocolProcessor();

    /**
     * 错误码拦截器
     * @return 错误码拦截器集合
     */
    @NotNull
    Collection<ErrorCodeInterceptor> getErrorCodeInterceptors();



}
