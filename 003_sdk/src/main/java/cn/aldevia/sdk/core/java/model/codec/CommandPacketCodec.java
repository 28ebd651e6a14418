/*
 * Encodes and decodes command packets. The layout is the 4-byte header, msgId (2), kind (1) and
 * flags (1), then a 2-byte dataLen when isFlagBit7() is true, then dataLen data bytes. When
 * isFlagBit6() is true, extra bytes follow and fill the rest of packetLen. decodeInto stops
 * quietly at the first short read, so a truncated packet leaves later fields as they were. encode
 * allocates with encodedLength and writes the fields in the same order.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.cloud.CommandPacket;
import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class CommandPacketCodec {

    public static final CommandPacket decode(byte[] bytes) {
        CommandPacket msg = new CommandPacket();
        decodeInto(bytes, msg);
        return msg;
    }

    public static final int decodeInto(byte[] bytes, CommandPacket msg) {
        int pos = 0;
        pos = HeaderCodec.decodeInto(bytes, msg);

        ByteBuffer bb = ByteBuffer.wrap(bytes, pos, bytes.length - pos);
        try {
            msg.msgId = bb.getShort();
            msg.kind = bb.get();
            msg.flags = bb.get();
            // Without bit 7, dataLen is not read and keeps whatever value msg already holds, and
            // that value still drives the data read below.
            if (msg.isFlagBit7()) {
                msg.dataLen = bb.getShort();
            }
            if (msg.dataLen > 0) {
                msg.data = new byte[msg.dataLen];
                if (msg.data.length > 0) {
                    bb.get(msg.data);
                }
            }
            // Flag bit 6 means the extra bytes fill the rest of packetLen. For example, packetLen
            // 20 with dataLen 6 leaves 20 - 4 - 6 - 2 = 8. The 2 length bytes are subtracted only
            // when flag bit 7 is set.
            if (msg.isFlagBit6()) {
                int extraSize = msg.packetLen - 2 - 1 - 1 - msg.dataLen - (msg.isFlagBit7() ? 2 : 0);
                if (extraSize < 0) {
                    throw new BufferUnderflowException();
                }
                byte[] extra = new byte[extraSize];
                if (extra.length > 0) {
                    bb.get(extra);
                }
                msg.extra = extra;
            }
        } catch (BufferUnderflowException e) {
            // ignore
        }

        // This is an absolute index into bytes, header included, because the buffer was wrapped
        // starting at pos. For example, a complete packet with packetLen 20 returns 24.
        return bb.position();
    }

    public static final byte[] encode(CommandPacket msg) {
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(msg));
        byte[] headerBytes = HeaderCodec.encode(msg);
        if (headerBytes != null) {
            bb.put(headerBytes);
        }
        bb.putShort(msg.msgId);
        bb.put(msg.kind);
        bb.put(msg.flags);
        if (msg.isFlagBit7()) {
            bb.putShort(msg.dataLen);
        }
        // data must be exactly dataLen bytes. Null or empty data is replaced by dataLen zero
        // bytes.
        if (msg.dataLen > 0) {
            if (msg.data != null && msg.data.length != 0) {
                bb.put(msg.data);
            } else {
                bb.put(new byte[msg.dataLen]);
            }
        }
        if (msg.isFlagBit6()) {
            if (msg.extra != null && msg.extra.length != 0) {
                bb.put(msg.extra);
            } else {
                // Null or empty extra is replaced by zeros of the size the decoder derives from
                // packetLen.
                bb.put(new byte[msg.packetLen - 2 - 1 - 1 - msg.dataLen - (msg.isFlagBit7() ? 2 : 0)]);
            }
        }
        return bb.array();
    }

    /**
     * Must agree with encode. With bits 7 and 6 set, dataLen 6 and packetLen 20, the sum is 2 + 6
     * + 8 + 4 + 4 = 24, which is the header plus packetLen.
     */
    public static final int encodedLength(CommandPacket msg) {
        int _length = 0;

        if (msg.isFlagBit7()) {
            _length += 2;
        }
        if (msg.dataLen > 0) {
            _length += msg.dataLen;
        }
        if (msg.isFlagBit6()) {
            _length += msg.packetLen - 2 - 1 - 1 - msg.dataLen - (msg.isFlagBit7() ? 2 : 0);
        }
        // 4 = msgId 2 + kind 1 + flags 1.
        _length += 4;
        _length += HeaderCodec.encodedLength(msg);
        return _length;
    }

}
