/*
 * Decodes a status response after its header: messageId, status and flags, then an optional
 * extLength with extra bytes and an optional payload sized from packetLength. Short input rethrows
 * BufferUnderflowException to the caller. parseInto returns the absolute offset in data where
 * reading ended.
 */
package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * <p>
 * 状态数据包解析器
 */
public class StatusPacketParser {

    public static final StatusPacket parse(byte[] data) {
        StatusPacket packet = new StatusPacket();
        parseInto(data, packet);
        return packet;
    }

    public static final int parseInto(byte[] data, StatusPacket packet) {
        int index = 0;

        index = HeaderCodec.decodeInto(data, packet);
        ByteBuffer buffer = ByteBuffer.wrap(data, index, data.length - index);
        try {
            packet.messageId = buffer.getShort();
            packet.status = buffer.get();
            packet.flags = buffer.get();

            if (packet.hasExtLength()) {
                packet.extLength = buffer.getShort();
            }
            // extLength keeps its prior value when mask 0x80 is clear, which is 0 for a new
            // packet. A value of zero or less skips the extra bytes.
            if (packet.extLength > 0) {
                packet.extra = new byte[packet.extLength];
                if (packet.extra.length > 0) {
                    buffer.get(packet.extra);
                }
            }
            if (packet.hasPayload()) {
                // The fixed part is 2+1+1 = 4 bytes. packetLength 10 with a 2-byte length field
                // and extLength 2 leaves 10-4-2-2 = 2 payload bytes, and a negative result is
                // raised as underflow.
                int payloadLength = packet.packetLength - 2 - 1 - 1 - packet.extLength - (packet.hasExtLength() ? 2 : 0);
                if (payloadLength < 0) {
                    throw new BufferUnderflowException();
                }
                packet.payload = new byte[payloadLength];
                if (packet.payload.length > 0) {
                    buffer.get(packet.payload);
                }
            }
        } catch (BufferUnderflowException e) {
            throw e;
        }
        return buffer.position();
    }
}
