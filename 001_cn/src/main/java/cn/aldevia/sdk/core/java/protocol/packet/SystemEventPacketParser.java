/*
 * Decodes a system event after its header as a big-endian eventType, a signed 2-byte eventLength
 * and that many payload bytes, without using packetLength. Underflow is caught silently and
 * parseInto still returns the absolute offset reached, so callers must check eventPayload
 * themselves.
 */
package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * 系统事件数据包解析器
 */
public class SystemEventPacketParser {

    public static final SystemEventPacket parse(byte[] data) {
        SystemEventPacket packet = new SystemEventPacket();
        parseInto(data, packet);
        return packet;
    }

    public static final int parseInto(byte[] data, SystemEventPacket packet) {
        int index = 0;

        index = HeaderCodec.decodeInto(data, packet);
        ByteBuffer buffer = ByteBuffer.wrap(data, index, data.length - index);
        try {
            packet.eventType = buffer.getShort();
            packet.eventLength = buffer.getShort();
            // A negative length goes to the catch before allocation, which leaves eventPayload
            // null. A positive length larger than the remaining buffer leaves a zero-filled array,
            // because the array is assigned before the read.
            if (packet.eventLength < 0) {
                throw new BufferUnderflowException();
            }
            packet.eventPayload = new byte[packet.eventLength];
            if (packet.eventPayload.length > 0) {
                buffer.get(packet.eventPayload);
            }
        } catch (BufferUnderflowException e) {

        }
        return buffer.position();
    }
}
