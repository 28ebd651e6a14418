/*
 * Serializes a DataPacket as header bytes, the big-endian sequence, the flag byte, an optional
 * 2-byte payloadLength, optional extra bytes and the payload. Both encode and getEncodedLength
 * recover the payload size from packetLength, not from the payload array. packetLength must
 * therefore be the value the DataPacket constructor derived.
 */
package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.ByteBuffer;

/**
 * 数据包编码器
 */
public class DataPacketEncoder {

    public static final byte[] encode(DataPacket packet) {
        ByteBuffer buffer = ByteBuffer.allocate(getEncodedLength(packet));

        byte[] headerBuf = HeaderCodec.encode(packet);

        if (headerBuf != null) {
            buffer.put(headerBuf);
        }

        buffer.putShort(packet.sequence);
        buffer.put(packet.flags);
        // The length field is written only when flag mask 0x80 is set, which matches the 2 bytes
        // getEncodedLength adds under the same test.
        if ((packet.flags & 0x80) != 0) {
            buffer.putShort(packet.payloadLength);
        }
        // 自定义字段
        if (packet.payloadLength > 0) {
            if (packet.extra != null && packet.extra.length != 0) {
                buffer.put(packet.extra);
            } else {
                buffer.put(new byte[packet.payloadLength]);
            }
        }

        if (packet.payload != null && packet.payload.length != 0) {
            buffer.put(packet.payload);
        } else {
            // 如果payload为null，则填充默认内容
            buffer.put(new byte[packet.packetLength - 2 - 1 - packet.payloadLength - (packet.payloadLength > 0 ? 2 : 0)]);
        }

        return buffer.array();
    }

    public static final int getEncodedLength(DataPacket packet) {
        int encodedLength = 0;
        // payload length
        if ((packet.flags & 0x80) != 0) {
            encodedLength += 2;
        }
        // extra
        if (packet.payloadLength > 0) {
            encodedLength += packet.payloadLength;
        }
        // data
        encodedLength += 1 + 1 + 1 + (packet.packetLength - 2 - 1 - packet.payloadLength - (packet.payloadLength > 0 ? 2 : 0));

        encodedLength += HeaderCodec.encodedLength(packet);

        return encodedLength;
    }
}
