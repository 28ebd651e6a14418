package cn.aldevia.sdk.v5.listener;

import cn.aldevia.sdk.core.model.XLinkDeviceEvent;
import cn.aldevia.sdk.v5.model.XDevice;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 设备事件通知监听器.
 */
public interface XLinkDeviceEventListener {

    /**
     * 收到设备可负载事件的通知回调
     *
     * @param device 设备
     * @param eventList 收到的事件列表
     * @param messageType 消息类型
     */
    void onDeviceEventNotify(@NotNull XDevice device, @NotNull List<XLinkDeviceEvent> eventList, int messageType);

}
