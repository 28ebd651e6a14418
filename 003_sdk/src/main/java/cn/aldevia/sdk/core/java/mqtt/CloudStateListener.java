package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.v5.manager.CloudConnectionState;

import org.jetbrains.annotations.Nullable;

/**
 * Description:
 * 云端连接状态监听器
 *
 */
public interface CloudStateListener {

    /**
     * 云端服务链接状态监听器
     * @param cloudState 连接状态，定义于{@link CloudConnectionState}
     * @param cause Exception
     */
    public void onCMStateChanged(CloudConnectionState cloudState, @Nullable Throwable cause);

}
