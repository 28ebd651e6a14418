/*
 * Holds a decoded event notification: source type and id, message type, a flag byte and raw
 * payload bytes. EventNotifyPacketParser fills it, and toString renders the payload in hex through
 * ByteUtil.
 */
package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.packet.Header;

/**
 * 事件通知数据包
 */
public class EventNotifyPacket extends Header {
    public byte fromType;
    public int fromId;
    public short messageType;
    public byte notifyFlags;
    public byte[] payload;

    @Override
    public String toString() {
        return "EventNotifyPacket{" +
                "fromType=" + fromType +
                ", fromId=" + fromId +
                ", msgType=" + messageType +
                ", notifyFlags=" + notifyFlags +
                ", payload=" + ByteUtil.bytesToHex(payload) +
                '}';
    }
}
