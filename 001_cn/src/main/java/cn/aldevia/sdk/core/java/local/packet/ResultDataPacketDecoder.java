/*
 * Decodes a header plus a result body: a big-endian sequence, a code byte, then a data array
 * prefixed by a one-byte length.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ResultDataPacketDecoder {
    public static final ResultDataPacket decode(byte[] buf) {
        ResultDataPacket message = new ResultDataPacket();
        decodeInto(buf, message);
        return message;
    }

    public static final int decodeInto(byte[] buf, ResultDataPacket message) {
        int bufferOffset = 0;
        bufferOffset = HeaderCodec.decodeInto(buf, message);
        ByteBuffer buffer = ByteBuffer.wrap(buf, bufferOffset, buf.length - bufferOffset);
        try {
            message.sequence = buffer.getShort();

            message.code = buffer.get();

            message.dataLength = buffer.get();
            // The length is unsigned, so byte 0x90 gives 144 data bytes. If fewer bytes remain,
            // the underflow is swallowed and data stays zero-filled, and the absolute position is
            // still returned.
            message.data = new byte[message.dataLength & 0xFF];
            if (message.data.length > 0) {
                buffer.get(message.data);
            }
        } catch (BufferUnderflowException e) {
            //肯定发生了越界异常
        }
        return buffer.position();
    }
}
