/*
 * Turns a CommandPacket into bytes. computeSize sizes the buffer as the header length plus 3, then
 * encode writes the header, the big-endian messageId and the protocolVersion.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.ByteBuffer;

public class CommandPacketEncoder {
    public static final byte[] encode(CommandPacket message) {
        ByteBuffer buffer = ByteBuffer.allocate(computeSize(message));
        byte[] headerBytes = HeaderCodec.encode(message);
        // A null header array is skipped, so the body then starts at index 0.
        if (headerBytes != null) {
            buffer.put(headerBytes);
        }
        buffer.putShort(message.messageId);
        buffer.put(message.protocolVersion);

        return buffer.array();
    }

    /**
     * 3 body bytes plus the header. This matches the packetLength of 3.
     */
    public static final int computeSize(CommandPacket message) {
        int encodedLength = 0;
        encodedLength += (2 + 1);

        encodedLength += HeaderCodec.encodedLength(message);
        return encodedLength;
    }
}
