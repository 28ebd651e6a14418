/*
 * Serialises a ValuePacket as header bytes, then the big-endian timestamp, messageId and flags,
 * into an array sized by computeSize.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.ByteBuffer;

public class ValuePacketEncoder {
    public static final byte[] encode(ValuePacket message) {
        ByteBuffer buffer = ByteBuffer.allocate(computeSize(message));
        byte[] headerBytes = HeaderCodec.encode(message);
        if (headerBytes != null) {
            buffer.put(headerBytes);
        }
        // The seven body bytes follow the header with no length or optional field, so only the
        // header can change the output size.
        buffer.putInt(message.timestamp);
        buffer.putShort(message.messageId);
        buffer.put(message.flags);

        return buffer.array();
    }

    /**
     * 7 body bytes plus the header, matching ValuePacket's packetLength.
     */
    public static final int computeSize(ValuePacket message) {
        int encodedLength = 0;
        encodedLength += (4 + 2 + 1);

        encodedLength += HeaderCodec.encodedLength(message);
        return encodedLength;
    }
}
