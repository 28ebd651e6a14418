/*
 * Converts a KickOffPacket to and from a six-byte big-endian layout: one flag byte, a four-byte
 * id, then one reason byte.
 */
package cn.aldevia.sdk.core.model;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class KickOffPacketPacketParser {

    public static final KickOffPacket parse(byte[] payload) {
        KickOffPacket packet = new KickOffPacket();
        parse(payload, packet);
        return packet;
    }

    public static final int parse(byte[] payload, KickOffPacket packet) {
        int index = 0;
        // With index 0 this wraps the whole array, in the buffer's default big-endian order.
        ByteBuffer buffer = ByteBuffer.wrap(payload, index, payload.length - index);
        try {
            packet.flag = buffer.get();
            packet.id = buffer.getInt();
            packet.reason = buffer.get();
        } catch (BufferUnderflowException e) {
        }
        // A short payload keeps the fields read before the underflow and returns the bytes
        // consumed; with 3 bytes, for example, the flag is read, getInt throws without moving, and
        // 1 is returned.
        return buffer.position();
    }

    public static final byte[] toBytes(KickOffPacket packet) {
        ByteBuffer buffer = ByteBuffer.allocate(parseLen(packet));
        buffer.put(packet.flag);
        buffer.putInt(packet.id);
        buffer.put(packet.reason);
        return buffer.array();
    }

    /**
     * Always 1 + 4 + 1 = 6, whatever the packet holds.
     */
    public static final int parseLen(KickOffPacket packet) {
        int len = 0;
        len += 1;
        len += 4;
        len += 1;
        return len;
    }
}
