package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class FlaggedPacketDecoder {
    public static final FlaggedPacket decode(byte[] buf) {
        FlaggedPacket message = new FlaggedPacket();
        decodeInto(buf, message);
        return message;
    }

    public static final int decodeInto(byte[] buf, FlaggedPacket message) {
        int bufferOffset = 0;
        bufferOffset = HeaderCodec.decodeInto(buf, message);
        ByteBuffer buffer = ByteBuffer.wrap(buf, bufferOffset, buf.length - bufferOffset);
        try {
            message.timestamp = buffer.getInt();

            message.flags = buffer.get();

            // Without bit 7, extraLength keeps its prior value, which is 0 on a new message.
            if (message.hasExtraLength()) {
                message.extraLength = buffer.getShort();
            }

            // A zero or negative extraLength reads no extra bytes.
            if (message.extraLength > 0) {
                message.extra = new byte[message.extraLength];
                if (message.extra.length > 0) {
                    buffer.get(message.extra);
                }
            }

            if (message.hasSessionId()) {
                message.sessionId = buffer.getLong();
            }

            if (message.hasBody()) {
                // The body takes whatever packetLength leaves after the other fields. For example,
                // packetLength 30 with 4 extra bytes and a session id gives
                // 30 - 4 - 1 - 4 - 2 - 8 = 11.
                int bodyLength = message.packetLength
                        - (4)
                        - (1)
                        - (message.extraLength)
                        - (message.hasExtraLength() ? (2) : (0))
                        - (message.hasSessionId() ? 8 : 0);
                // A negative size means packetLength is smaller than the fields already read.
                // Throwing ends decoding through the shared catch, leaving body null.
                if (bodyLength < 0) {
                    throw new BufferUnderflowException();
                }
                message.body = new byte[bodyLength];
                if (message.body.length > 0) {
                    buffer.get(message.body);
                }
            }
        } catch (BufferUnderflowException e) {
            //肯定发生了越界异常
        }
        return buffer.position();
    }
}
