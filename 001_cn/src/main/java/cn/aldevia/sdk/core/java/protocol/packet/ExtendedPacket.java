/*
 * Holds a decoded extended packet whose flag byte says which optional parts follow: bit 7 an
 * extension length, bit 6 a payload and bit 3 a timestamp. The has* methods test those bits, and
 * ExtendedPacketParser fills the fields.
 */
package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.core.java.packet.Header;

/**
 * 扩展数据包
 */
public class ExtendedPacket extends Header {
    public byte flags;
    public short extLength;
    public byte[] extData;
    public long timestamp;
    public byte[] payload;

    public boolean hasPayload() {
        return ((flags >> 6) & 1) == 1;
    }

    public boolean hasExtLength() {
        return ((flags >> 7) & 1) == 1;
    }

    public boolean hasTimestamp() {
        return ((flags >> 3) & 1) == 1;
    }
}
