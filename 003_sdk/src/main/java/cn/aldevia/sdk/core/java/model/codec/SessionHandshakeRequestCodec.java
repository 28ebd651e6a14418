/*
 * Reads and writes a SessionHandshakeRequestPacket: a header, then msgId, pairingId, timestamp, a
 * length-prefixed authData and a nested frame handled by NestedPacketCodec that takes up the rest
 * of the message. encode and encodedSize both size the nested frame with
 * NestedPacketCodec.encodedLength, so the allocated buffer matches what is written as long as that
 * length agrees with NestedPacketCodec.encode's output.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;
import cn.aldevia.sdk.core.java.model.tlv.NestedPacketCodec;
import cn.aldevia.sdk.core.java.model.local.SessionHandshakeRequestPacket;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class SessionHandshakeRequestCodec {

    public static final SessionHandshakeRequestPacket decode(byte[] bytes) {
        SessionHandshakeRequestPacket bean = new SessionHandshakeRequestPacket();
        decodeInto(bytes, bean);
        return bean;
    }

    public static final int decodeInto(byte[] bytes, SessionHandshakeRequestPacket bean) {
        int position = 0;
        position = HeaderCodec.decodeInto(bytes, bean);
        ByteBuffer buffer = ByteBuffer.wrap(bytes, position, bytes.length - position);
        try {
            bean.msgId = buffer.getShort();
            bean.pairingId = buffer.getShort();
            bean.timestamp = buffer.getInt();
            bean.authDataLen = buffer.getShort();
            // A negative authDataLen makes newField throw, so the nested frame is not decoded and
            // topicRangeFrame keeps its prior value.
            bean.authData = newField(bean.authDataLen);
            if (bean.authData.length > 0) {
                buffer.get(bean.authData);
            }
            // the nested frame is decoded from the rest, then skipped by its encoded size
            byte[] nestedData = new byte[buffer.remaining()];
            // slice() shares content with the buffer but has its own position, so copying through
            // it leaves buffer positioned at the frame's start for the skip below.
            buffer.slice().get(nestedData);
            bean.topicRangeFrame = NestedPacketCodec.decode(nestedData);
            // The position is right only when the re-encoded size equals the bytes the frame took.
            // Buffer.position throws IllegalArgumentException past the limit, so the skip is
            // capped at the limit.
            buffer.position(Math.min(buffer.limit(),
                    buffer.position() + NestedPacketCodec.encodedLength(bean.topicRangeFrame)));
        } catch (BufferUnderflowException e) {
        }
        return buffer.position();
    }

    private static byte[] newField(int length) {
        if (length < 0) {
            throw new BufferUnderflowException();
        }
        return new byte[length];
    }

    public static final byte[] encode(SessionHandshakeRequestPacket bean) {
        ByteBuffer buffer = ByteBuffer.allocate(encodedSize(bean));
        byte[] headerData = HeaderCodec.encode(bean);
        if (headerData != null) {
            buffer.put(headerData);
        }
        buffer.putShort(bean.msgId);
        buffer.putShort(bean.pairingId);
        buffer.putInt(bean.timestamp);
        buffer.putShort(bean.authDataLen);
        if (bean.authData != null && bean.authData.length != 0) {
            buffer.put(bean.authData);
        }
        else {
            buffer.put(new byte[bean.authDataLen]);
        }
        // A null frame is replaced by zero bytes of whatever length
        // NestedPacketCodec.encodedLength reports for null, which keeps the buffer filled to the
        // size encodedSize computed.
        if (bean.topicRangeFrame != null) {
            buffer.put(NestedPacketCodec.encode(bean.topicRangeFrame));
        }
        else {
            buffer.put(new byte[NestedPacketCodec.encodedLength(bean.topicRangeFrame)]);
        }
        return buffer.array();
    }

    public static final int encodedSize(SessionHandshakeRequestPacket bean) {
        int size = 0;
        // 8 = msgId 2 + pairingId 2 + timestamp 4, and the 2 is authDataLen. For example,
        // authDataLen = 32 with a nested frame of 10 bytes gives 8 + 2 + 32 + 10 = 52, plus the
        // header.
        size += 8 + 2 + bean.authDataLen + NestedPacketCodec.encodedLength(bean.topicRangeFrame);
        size += HeaderCodec.encodedLength(bean);
        return size;
    }

}
