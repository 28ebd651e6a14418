/*
 * Holds a decoded system event: its type, the declared payload length and the payload bytes.
 * toString prints the payload in hex through ByteUtil and labels the output SysEventPacket.
 */
package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.packet.Header;

/**
 * 系统事件数据包
 */
public class SystemEventPacket extends Header {
    public short eventType;
    public short eventLength;
    public byte[] eventPayload;

    @Override
    public String toString() {
        return "SysEventPacket{" +
                "eventType=" + eventType +
                ", eventLen=" + eventLength +
                ", eventPayload=" + ByteUtil.bytesToHex(eventPayload) +
                '}';
    }
}
