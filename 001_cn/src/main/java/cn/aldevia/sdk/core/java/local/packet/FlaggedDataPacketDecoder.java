/*
 * Decodes a FlaggedDataPacket. The shared header is read first, then the fixed timestamp,
 * messageId, mode and flags, then the optional extra and body parts chosen by the flag bits. The
 * body carries no length of its own, so its size comes from the header's packetLength minus
 * everything already read. decode wraps decodeInto for a new message.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class FlaggedDataPacketDecoder {
    public static final FlaggedDataPacket decode(byte[] buf) {
        FlaggedDataPacket message = new FlaggedDataPacket();
        decodeInto(buf, message);
        return message;
    }

    public static final int decodeInto(byte[] buf, FlaggedDataPacket message) {
        int bufferOffset = 0;
        bufferOffset = HeaderCodec.decodeInto(buf, message);
        // The view starts at the header's end offset, so reads continue right after the header and
        // positions stay absolute indices into buf.
        ByteBuffer buffer = ByteBuffer.wrap(buf, bufferOffset, buf.length - bufferOffset);
        try {
            message.timestamp = buffer.getInt();

            message.messageId = buffer.getShort();

            message.mode = buffer.get();

            message.flags = buffer.get();

            // Without the 0x80 flag, extraLength keeps its prior value, which is 0 on a new
            // message.
            if (message.hasExtra()) {
                message.extraLength = buffer.getShort();
            }

            if (message.extraLength > 0) {
                message.extra = new byte[message.extraLength];
                if (message.extra.length > 0) {
                    buffer.get(message.extra);
                }
            }

            if (message.hasBody()) {
                // 8 covers timestamp, messageId, mode and flags. For example, packetLength 20 with
                // 6 extra bytes gives 20 - 8 - 6 - 2 = 4.
                int bodyLength = message.packetLength
                        - (4)
                        - (2)
                        - (1)
                        - (1)
                        - (message.extraLength)
                        - (message.hasExtra() ? (2) : (0));
                // A negative size goes through the shared catch, leaving body null.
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
        // After an underflow the position is where the failed read began, because ByteBuffer's
        // relative gets move nothing when too few bytes remain.
        return buffer.position();
    }
}
