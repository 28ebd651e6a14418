/*
 * Decodes and encodes a HeaderPacket: the TLV header, then a 4-byte timestamp, a 2-byte msgId and
 * a 1-byte flags. encodedHeaderLength sizes the buffer that encodeHeader fills.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.local.HeaderPacket;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class HeaderCodec {

    public static final HeaderPacket decodeHeader(byte[] value) {
        HeaderPacket packet = new HeaderPacket();
        decodeHeaderInto(value, packet);
        return packet;
    }

    public static final int decodeHeaderInto(byte[] value, HeaderPacket packet) {
        // Uses the fully qualified name because this class has the same simple name as the TLV
        // header codec it delegates to.
        int len = cn.aldevia.sdk.core.java.model.tlv.HeaderCodec.decodeInto(value, packet);
        ByteBuffer buffer = ByteBuffer.wrap(value, len, value.length - len);
        try {
            packet.timestamp = buffer.getInt();
            packet.msgId = buffer.getShort();
            packet.flags = buffer.get();
        } catch (BufferUnderflowException e) {
            // truncated input: keep the fields read so far
        }
        // An absolute index into value, header included. After a truncated read it points to where
        // reading stopped.
        return buffer.position();
    }

    public static final byte[] encodeHeader(HeaderPacket packet) {
        ByteBuffer buffer = ByteBuffer.allocate(encodedHeaderLength(packet));
        byte[] headerBuffer = cn.aldevia.sdk.core.java.model.tlv.HeaderCodec.encode(packet);
        if (headerBuffer != null) {
            buffer.put(headerBuffer);
        }
        buffer.putInt(packet.timestamp);
        buffer.putShort(packet.msgId);
        buffer.put(packet.flags);
        return buffer.array();
    }

    public static final int encodedHeaderLength(HeaderPacket packet) {
        int len = 0;
        // 4 (timestamp) + 2 (msgId) + 1 (flags).
        len += 7;
        len += cn.aldevia.sdk.core.java.model.tlv.HeaderCodec.encodedLength(packet);
        return len;
    }

}
