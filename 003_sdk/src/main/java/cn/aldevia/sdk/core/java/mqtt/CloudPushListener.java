package cn.aldevia.sdk.core.java.mqtt;

import org.jetbrains.annotations.NotNull;

/**
 * 云端推送数据监听器
 */
public interface CloudPushListener {

    /**
     * 云端推送数据
     * @param deviceId 设备 id
     * @param pushSession 推送会话
     * @param opcode 操作码
     * @param payloadObject 推送的数据
     */
    void onCloudPushed(@NotNull String deviceId, int pushSession, short opcode, @NotNull Object payloadObject);
}
