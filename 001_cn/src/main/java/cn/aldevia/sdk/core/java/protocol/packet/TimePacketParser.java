/*
 * Decodes a time response after its header as a big-endian sequence, a status byte, a 4-byte
 * deviceId and a fixed 4-byte extra block, 11 bytes in all. A short buffer rethrows
 * BufferUnderflowException to the caller. Otherwise parseInto returns the absolute offset just
 * past extra, since the wrapped buffer starts at the header's end offset.
 */
package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * 时间戳数据包解析器
 */
public class TimePacketParser {

    public static final TimePacket parse(byte[] data) {
        TimePacket packet = new TimePacket();
        parseInto(data, packet);
        return packet;
    }

    public static final int parseInto(byte[] data, TimePacket packet) {
        int index = 0;

        index = HeaderCodec.decodeInto(data, packet);
        ByteBuffer buffer = ByteBuffer.wrap(data, index, data.length - index);
        try {
            packet.sequence = buffer.getShort();
            packet.status = buffer.get();
            packet.deviceId = buffer.getInt();
            packet.extra = new byte[4];
            if (packet.extra.length > 0) {
                buffer.get(packet.extra);
            }
        } catch (BufferUnderflowException e) {
            throw e;
        }
        return buffer.position();
    }
}
