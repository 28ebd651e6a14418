/*
 * Serialises an ExtendedPacket into an array sized by computeSize: header, timestamp, type and
 * flags, an optional big-endian body length, the body, then the extra bytes or zero padding. Both
 * methods derive the extra area from packetLength, so packetLength must already account for the
 * extra bytes, as the ExtendedPacket builder ensures.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.ByteBuffer;

public class ExtendedPacketEncoder {
    public static final byte[] encode(ExtendedPacket message) {
        ByteBuffer buffer = ByteBuffer.allocate(computeSize(message));
        byte[] headerBytes = HeaderCodec.encode(message);
        if (headerBytes != null) {
            buffer.put(headerBytes);
        }
        buffer.putInt(message.timestamp);
        buffer.putShort(message.type);
        buffer.put(message.flags);
        // The 2-byte body length is written only when flags has 0x80 set, and computeSize applies
        // the same test.
        if ((message.flags & 0x80) != 0) {
            buffer.putShort(message.bodyLength);
        }

        if (message.bodyLength > 0) {
            if (message.body != null && message.body.length != 0) {
                buffer.put(message.body);
            } else {
                // A positive bodyLength with no body array writes that many zero bytes, keeping
                // the layout size.
                buffer.put(new byte[message.bodyLength]);
            }
        }

        if (message.extra != null && message.extra.length != 0) {
            buffer.put(message.extra);
        } else {
            // With no extra bytes, the extra area is recovered from packetLength. Using the
            // constructor example (packetLength 12, bodyLength 0) gives 12 - 7 - 0 - 0 = 5 zero
            // bytes.
            int extraSize = message.packetLength
                    - (4 + 2 + 1)
                    - message.bodyLength
                    - (message.bodyLength > 0 ? 2 : 0);
            buffer.put(new byte[extraSize]);
        }

        return buffer.array();
    }

    /**
     * extraSize uses the same packetLength formula as encode, so the zero padding written there
     * fits this allocation.
     */
    public static final int computeSize(ExtendedPacket message) {
        int encodedLength = 0;
        if ((message.flags & 0x80) != 0) {
            encodedLength += 2;
        }

        if (message.bodyLength > 0) {
            encodedLength += message.bodyLength;
        }

        int extraSize = message.packetLength
                - (4 + 2 + 1)
                - message.bodyLength
                - (message.bodyLength > 0 ? 2 : 0);
        // Example: flags without 0x80, bodyLength 0 and packetLength 12 give 0 + 0 + 7 + 5 bytes
        // plus the header length.
        encodedLength += (4 + 2 + 1 + extraSize);
        encodedLength += HeaderCodec.encodedLength(message);

        return encodedLength;
    }
}
