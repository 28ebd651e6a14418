/*
 * Writes a ConfigPacket as the HeaderCodec header bytes, then the big-endian messageId and the
 * mode byte. The target buffer is sized by getEncodedLength.
 */
package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.ByteBuffer;

public class ConfigPacketEncoder {

    public static final byte[] encode(ConfigPacket packet) {
        ByteBuffer buffer = ByteBuffer.allocate(getEncodedLength(packet));

        byte[] headerBuf = HeaderCodec.encode(packet);

        // When HeaderCodec returns null, no header bytes are written and the body starts at offset
        // 0 of the buffer.
        if (headerBuf != null) {
            buffer.put(headerBuf);
        }

        buffer.putShort(packet.messageId);
        buffer.put(packet.mode);

        return buffer.array();
    }

    public static final int getEncodedLength(ConfigPacket packet) {
        int encodedLength = 0;
        // message id
        encodedLength += 2;
        // mode
        encodedLength += 1;

        encodedLength += HeaderCodec.encodedLength(packet);

        return encodedLength;
    }
}
