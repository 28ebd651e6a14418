package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class SimpleResultPacketDecoder {
    public static final SimpleResultPacket decode(byte[] buf) {
        SimpleResultPacket message = new SimpleResultPacket();
        decodeInto(buf, message);
        return message;
    }

    /**
     * Reads timestamp, messageId and status in that order. Truncated input leaves the later fields
     * at 0, and the absolute position is returned.
     */
    public static final int decodeInto(byte[] buf, SimpleResultPacket message) {
        int bufferOffset = 0;
        bufferOffset = HeaderCodec.decodeInto(buf, message);
        ByteBuffer buffer = ByteBuffer.wrap(buf, bufferOffset, buf.length - bufferOffset);
        try {
            message.timestamp = buffer.getInt();
            message.messageId = buffer.getShort();
            message.status = buffer.get();
        } catch (BufferUnderflowException e) {
            // 肯定发生了越界异常
        }
        return buffer.position();
    }
}
