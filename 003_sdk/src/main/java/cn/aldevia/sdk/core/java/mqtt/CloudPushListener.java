package cn.aldevia.sdk.core.java.mqtt;

import org.jetbrains.annotations.NotNull;

/**
 * 云端推送数据监听器
 */
public interface CloudPushListener {

    /**
     * 云端推送数据
     * @param topic 消息topic
     * @param deviceId 设备 id
     * @param opcode 操作码
     * @param payloadObject 推送的数据
     */
    void onCloudPushed(@NotNull String topic, int deviceId, short opcode, @NotNull Object payloadObject);
}
