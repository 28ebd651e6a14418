/*
 * Holds a flagged message body. In flags, bit 7 marks an extra length field, bit 6 a body and bit
 * 3 a session id, as the three methods test.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.Header;

public class FlaggedPacket extends Header {
    public int timestamp;
    public byte flags;
    public short extraLength;
    public byte[] extra;
    public long sessionId;
    public byte[] body;

    public boolean hasBody() {
        return (((flags >> 6) & 0x1) == 1);
    }

    public boolean hasExtraLength() {
        return (((flags >> 7) & 0x1) == 1);
    }

    public boolean hasSessionId() {
        return (((flags >> 3) & 0x1) == 1);
    }
}
