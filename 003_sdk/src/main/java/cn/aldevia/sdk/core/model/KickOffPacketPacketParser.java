/*
 * Reads and writes kick-off packets in a fixed six-byte big-endian layout: flag byte, four-byte
 * id, reason byte.
 */
package cn.aldevia.sdk.core.model;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class KickOffPacketPacketParser {
    public static final KickOffPacket parse(byte[] data) {
        KickOffPacket packet = new KickOffPacket();
        parse(data, packet);
        return packet;
    }

    public static final int parse(byte[] data, KickOffPacket packet) {
        int offset = 0;
        int length = data.length - offset;
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, length);
        try {
            // Reading stops at the first field that does not fit: for a 3-byte array only the flag
            // is read, getInt throws, and 1 is returned.
            packet.flag = buffer.get();
            packet.id = buffer.getInt();
            packet.reason = buffer.get();
        } catch (BufferUnderflowException e) {

        }
        return buffer.position();
    }

    public static final byte[] toBytes(KickOffPacket packet) {
        ByteBuffer buffer = ByteBuffer.allocate(KickOffPacketPacketParser.parseLen(packet));
        buffer.put(packet.flag);
        buffer.putInt(packet.id);
        buffer.put(packet.reason);
        return buffer.array();
    }

    public static final int parseLen(KickOffPacket packet) {
        int len = 0;
        // 1 + 4 + 1 bytes, the size toBytes fills.
        len += 6;
        return len;
    }
}
