package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.ByteBuffer;

public class AckPacketEncoder {

    /**
     * The body is one big-endian short after the header.
     */
    public static final byte[] encode(AckPacket packet) {
        ByteBuffer buffer = ByteBuffer.allocate(sizeOf(packet));

        byte[] header = HeaderCodec.encode(packet);
        if (header != null) {
            buffer.put(header);
        }
        { //data
            buffer.putShort(packet.ackId);
        }

        return buffer.array();
    }

    public static final int sizeOf(AckPacket packet) {
        // Two bytes for ackId. This must stay equal to the body size (packetLength) that AckPacket
        // sets.
        int size = 0;
        //data
        size += 2;
        return size + HeaderCodec.encodedLength(packet);
    }
}
