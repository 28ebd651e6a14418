package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.Header;

/**
 * | timestamp(int) | messageId(short) | mode(byte) | flags(byte) | extra长度(short 可选) | extra(byte[]) | body(byte[]) |
 * flags: 0x80 extra存在, 0x40 body存在
 */
public class FlaggedDataPacket extends Header {
    public int timestamp;
    public short messageId;
    public byte mode;
    public byte flags;
    public short extraLength;
    public byte[] extra;
    public byte[] body;

    public boolean hasBody() {
        // 0x40 marks a body and 0x80 an extra length. These tests compare against 0, so the byte's
        // sign has no effect.
        return ((flags & 0x40) != 0);
    }

    public boolean hasExtra() {
        return ((flags & 0x80) != 0);
    }

    public boolean isPlain() {
        // Only mode 0 counts as plain.
        return (mode == 0x00);
    }
}
