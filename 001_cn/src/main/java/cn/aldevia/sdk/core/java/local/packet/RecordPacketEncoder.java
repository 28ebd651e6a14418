/*
 * Serializes a RecordPacket. computeSize gives the header length plus 7, and encode allocates
 * exactly that, then writes the header followed by timestamp, messageId and ticketType in
 * big-endian order.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.ByteBuffer;

public class RecordPacketEncoder {
    public static final byte[] encode(RecordPacket message) {
        ByteBuffer buffer = ByteBuffer.allocate(computeSize(message));
        byte[] headerBytes = HeaderCodec.encode(message);
        if (headerBytes != null) {
            buffer.put(headerBytes);
        }
        buffer.putInt(message.timestamp);
        buffer.putShort(message.messageId);
        buffer.put(message.ticketType);

        // array() returns the whole backing array, so any byte not written, as when the header is
        // null, stays 0.
        return buffer.array();
    }

    /**
     * 7 body bytes plus the header. This must stay equal to RecordPacket's packetLength and to what
     * encode writes.
     */
    public static final int computeSize(RecordPacket message) {
        int encodedLength = 0;
        encodedLength += (4 + 2 + 1);

        encodedLength += HeaderCodec.encodedLength(message);
        return encodedLength;
    }
}
