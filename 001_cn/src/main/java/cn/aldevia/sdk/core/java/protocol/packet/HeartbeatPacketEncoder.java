/*
 * Serializes a HeartbeatPacket as the HeaderCodec header followed by the big-endian sequence. The
 * buffer holds getEncodedLength bytes, which is the header length plus 2.
 */
package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.ByteBuffer;

/**
 * 心跳包编码器
 */
public class HeartbeatPacketEncoder {

    public static final byte[] encode(HeartbeatPacket packet) {
        ByteBuffer buffer = ByteBuffer.allocate(getEncodedLength(packet));

        byte[] headerBuf = HeaderCodec.encode(packet);

        if (headerBuf != null) {
            buffer.put(headerBuf);
        }

        buffer.putShort(packet.sequence);

        return buffer.array();
    }

    public static final int getEncodedLength(HeartbeatPacket packet) {
        int encodedLength = 0;
        // sequence
        encodedLength += 2;

        encodedLength += HeaderCodec.encodedLength(packet);

        return encodedLength;
    }
}
