package cn.aldevia.sdk.core;

import cn.aldevia.sdk.core.bridge.OperationHandlerInterceptor;
import cn.aldevia.sdk.core.error.ErrorCodeInterceptor;
import cn.aldevia.sdk.core.java.inner.DeviceClientInterceptor;
import cn.aldevia.sdk.core.java.inner.SessionActionInterceptor;
import cn.aldevia.sdk.core.java.mqtt.CloudDataInterceptor;
import cn.aldevia.sdk.core.java.mqtt.PublishListener;
import cn.aldevia.sdk.core.protocol.ProtocolInterceptor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * 为Core模块Interceptor的提供类，这样使CoreConfig更加清晰，把一些频繁修改的Interceptor独立出来减少侵入
 */
public interface CoreInterceptorProvider extends CoreInterceptor {

    /**
     * 获取Interceptor 处理器
     * @return 自定义 Interceptor 的处理器
     */
    @NotNull
    OperationHandlerInterceptor getOperationHandler();

    /**
     * 本地数据(Dps、Session、Ticket）拦截器集合
     * @return 返回一个拦截器集合
     */
    @NotNull
    Collection<PublishListener> createLocalDataInterceptor();

    /**
     * 云端数据(Dps、Session、Ticket）拦截器集合
     * @return 返回一个拦截器集合
     */
    @NotNull
    Collection<CloudDataInterceptor> createCloudDataInterceptor();

    /**
     * 本地Session状态拦截器
     * @return 返回一个拦截器
     */
    @NotNull
    SessionActionInterceptor createLocalSessionInterpcetor();

    /**
     * 设备工厂拦截器 - 针对对象、回调的创建
     * @return 返回一个拦截器
     */
    @NotNull
    DeviceClientInterceptor createDeviceClientInterceptor();

    /**
     * 数据解析拦截器 - 针对数据解析
     * @return 返回一个拦截器
     */
    @NotNull
    ProtocolInterceptor createProtocolInterceptor();

    /**
     * 错误代码拦截器 - 针对错误代码文案翻译处理
     * @return 返回一个拦截器
     */
    @NotNull
    Collection<ErrorCodeInterceptor> createErrorCodeInterceptor();
}
