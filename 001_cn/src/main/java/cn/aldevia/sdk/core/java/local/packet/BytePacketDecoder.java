/*
 * Decodes the shared header and then a single body byte into a BytePacket.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class BytePacketDecoder {
    public static final BytePacket decode(byte[] buf) {
        BytePacket message = new BytePacket();
        decodeInto(buf, message);
        return message;
    }

    public static final int decodeInto(byte[] buf, BytePacket message) {
        int bufferOffset = 0;
        bufferOffset = HeaderCodec.decodeInto(buf, message);
        // Wrapping at the header offset keeps position() absolute, so the return value counts the
        // header bytes too.
        ByteBuffer buffer = ByteBuffer.wrap(buf, bufferOffset, buf.length - bufferOffset);
        try {
            // If no byte follows the header, the underflow is swallowed and value stays 0.
            message.value = buffer.get();
        } catch (BufferUnderflowException e) {
            //肯定发生了越界异常
        }
        return buffer.position();
    }
}
