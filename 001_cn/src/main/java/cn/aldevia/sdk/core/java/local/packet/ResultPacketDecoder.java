/*
 * Decodes a header plus a result body whose shape depends on the code. Every packet has a sequence
 * and a code. Only a code of 0 is followed by an 8-byte token, a reserved byte, a big-endian
 * payload length and the payload.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ResultPacketDecoder {
    public static final ResultPacket decode(byte[] buf) {
        ResultPacket message = new ResultPacket();
        decodeInto(buf, message);
        return message;
    }

    public static final int decodeInto(byte[] buf, ResultPacket message) {
        int bufferOffset = 0;
        bufferOffset = HeaderCodec.decodeInto(buf, message);
        ByteBuffer buffer = ByteBuffer.wrap(buf, bufferOffset, buf.length - bufferOffset);
        try {
            message.sequence = buffer.getShort();

            message.code = buffer.get();

            // For any nonzero code, decoding stops after the code and leaves token and payload
            // null.
            if (message.isSuccess()) {
                message.token = new byte[8];
                if (message.token.length > 0) {
                    buffer.get(message.token);
                }
            }

            if (message.isSuccess()) {
                message.reserved = buffer.get();
            }

            if (message.isSuccess()) {
                message.payloadLength = buffer.getShort();
            }

            if (message.isSuccess()) {
                // Masking with 0xFFFF reads the length as unsigned, so 0xFFFF yields 65535 bytes
                // instead of a negative size.
                message.payload = new byte[message.payloadLength & 0xFFFF];
                if (message.payload.length > 0) {
                    buffer.get(message.payload);
                }
            }
        } catch (BufferUnderflowException e) {
            //肯定发生了越界异常
        }
        return buffer.position();
    }
}
