/*
 * Decodes an event notification. HeaderCodec fills the header and returns where the body starts,
 * then a big-endian buffer reads fromType, fromId, messageType, notifyFlags and a payload. parse
 * returns a new packet, while parseInto fills the given one and returns the absolute offset
 * reached in data. That offset is absolute because wrap keeps the header offset as the buffer's
 * starting position.
 */
package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * 事件通知数据包解析器
 */
public class EventNotifyPacketParser {

    public static final EventNotifyPacket parse(byte[] data) {
        EventNotifyPacket packet = new EventNotifyPacket();
        parseInto(data, packet);
        return packet;
    }

    public static final int parseInto(byte[] data, EventNotifyPacket packet) {
        int index = 0;

        index = HeaderCodec.decodeInto(data, packet);
        ByteBuffer buffer = ByteBuffer.wrap(data, index, data.length - index);
        try {
            packet.fromType = buffer.get();
            packet.fromId = buffer.getInt();
            packet.messageType = buffer.getShort();
            packet.notifyFlags = buffer.get();
            // The fixed body is 1+4+2+1 = 8 bytes, so packetLength 12 leaves a 4-byte payload. A
            // packetLength under 8 jumps to the catch.
            int payloadLength = packet.packetLength - 1 - 4 - 2 - 1;
            if (payloadLength < 0) {
                throw new BufferUnderflowException();
            }
            byte[] payload = new byte[payloadLength];
            if (payload.length > 0) {
                buffer.get(payload);
            }
            packet.payload = payload;
        } catch (BufferUnderflowException e) {
            // truncated: payload stays null, so the event is not delivered
        }
        return buffer.position();
    }
}
