/*
 * Serialises a ShortPacket as its header bytes followed by the big-endian messageId, into an array
 * sized by computeSize.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.ByteBuffer;

public class ShortPacketEncoder {
    public static final byte[] encode(ShortPacket message) {
        ByteBuffer buffer = ByteBuffer.allocate(computeSize(message));
        byte[] headerBytes = HeaderCodec.encode(message);
        if (headerBytes != null) {
            buffer.put(headerBytes);
        }
        // The body is only the 2-byte messageId, which matches the packetLength of 2 set by
        // ShortPacket.
        buffer.putShort(message.messageId);

        return buffer.array();
    }

    public static final int computeSize(ShortPacket message) {
        int encodedLength = 0;
        // Two body bytes for messageId plus the header length. For example, a 6-byte header gives
        // an 8-byte array.
        encodedLength += 2;

        encodedLength += HeaderCodec.encodedLength(message);
        return encodedLength;
    }
}
