/*
 * Decodes an extended packet after its header. It reads the flag byte, then an optional 2-byte
 * extLength with extData, an optional 8-byte timestamp, and an optional payload whose size comes
 * from packetLength. Each optional part is read only when its flag bit is set, and the checks run
 * in byte-layout order. parseInto returns the absolute offset in data where reading stopped.
 */
package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * 扩展数据包解析器
 */
public class ExtendedPacketParser {

    public static final ExtendedPacket parse(byte[] data) {
        ExtendedPacket packet = new ExtendedPacket();
        parseInto(data, packet);
        return packet;
    }

    public static final int parseInto(byte[] data, ExtendedPacket packet) {
        int index = 0;

        index = HeaderCodec.decodeInto(data, packet);
        ByteBuffer buffer = ByteBuffer.wrap(data, index, data.length - index);
        try {
            packet.flags = buffer.get();
            if (packet.hasExtLength()) {
                packet.extLength = buffer.getShort();
            }
            // extLength is assigned only when bit 7 is set, so a freshly created packet keeps 0
            // here. extData is allocated before the read, so a short buffer leaves it zero-filled.
            if (packet.extLength > 0) {
                packet.extData = new byte[packet.extLength];
                if (packet.extData.length > 0) {
                    buffer.get(packet.extData);
                }
            }
            if (packet.hasTimestamp()) {
                packet.timestamp = buffer.getLong();
            }
            if (packet.hasPayload()) {
                // This is the body left after the flag byte and the optional parts. packetLength
                // 20 with extLength 3 and a timestamp gives 20-1-3-2-8 = 6 payload bytes.
                int payloadLength = packet.packetLength - 1 - packet.extLength - (packet.hasExtLength() ? 2 : 0) - (packet.hasTimestamp() ? 8 : 0);
                if (payloadLength < 0) {
                    throw new BufferUnderflowException();
                }
                byte[] payload = new byte[payloadLength];
                if (payload.length > 0) {
                    buffer.get(payload);
                }
                packet.payload = payload;
            }
        } catch (BufferUnderflowException e) {
            // truncated: payload stays null, so no data points are delivered
        }
        return buffer.position();
    }
}
