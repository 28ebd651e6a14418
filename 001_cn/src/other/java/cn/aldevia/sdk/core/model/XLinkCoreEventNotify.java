/*
 * Plain holder for an event notification: source type and id, a flag byte, a message type and a
 * raw payload, all public fields with no checks.
 */
package cn.aldevia.sdk.core.model;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 事件通知
 */
public class XLinkCoreEventNotify implements Serializable {

    /**
     * 事件来源类型
     */
    public byte fromType;

    /**
     * 事件来源的 id
     */
    public int fromId;

    /**
     * 消息标识
     */
    public byte notifyFlags;

    /**
     * 事件类型
     */
    public short messageType;

    /**
     * 事件数据
     */
    public byte[] payload;

    /**
     * Arrays.toString prints the payload as signed decimal bytes, so bytes 0x01 and 0xFF appear as
     * "[1, -1]", and a null payload prints as "null".
     */
    @Override
    public String toString() {
        return "XLinkCoreEventNotify{" +
                "fromType=" + fromType +
                ", fromId=" + fromId +
                ", notifyFlags=" + notifyFlags +
                ", messageType=" + messageType +
                ", payload=" + Arrays.toString(payload) +
                '}';
    }
}
