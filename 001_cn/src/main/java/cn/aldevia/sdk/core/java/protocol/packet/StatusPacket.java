/*
 * Holds a decoded status response whose flag byte marks optional parts: mask 0x80 for an extension
 * length and 0x40 for a payload. isSuccess treats status 0 as success.
 */
package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.core.java.packet.Header;

/**
 * 状态数据包
 */
public class StatusPacket extends Header {
    public short messageId;
    public byte status;
    public byte flags;
    public short extLength;
    public byte[] extra;
    public byte[] payload;

    public boolean isSuccess() {
        return status == 0;
    }

    public boolean hasPayload() {
        return (flags & 0x40) != 0;
    }

    public boolean hasExtLength() {
        return (flags & 0x80) != 0;
    }
}
