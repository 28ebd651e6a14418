package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.core.model.XLinkCoreDevice;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives obtain and loss events for clients, keyed by the local address the message arrived on.
 */
public interface ClientNotifyListener {

    /**
     * <pre>
     *  @param clientAddress 收到消息的本地IP地址
     *  @param device obtain 获取的device
    </pre> *
     */
    void onClientNotifyObtained(@NotNull String clientAddress, @NotNull XLinkCoreDevice device);

    /**
     * <pre>
     *  @param device 为清理前缓存device对象
    </pre> *
     */
    void onClientNotifyLost(@NotNull String clientAddress, @Nullable XLinkCoreDevice device);
}
