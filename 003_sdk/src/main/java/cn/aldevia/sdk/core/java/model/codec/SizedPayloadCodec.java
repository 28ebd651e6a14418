/*
 * Reads and writes a ResultPacket: after the header come a two-byte msgId, a one-byte status and a
 * one-byte type, and then a payload whose length is the value of type itself.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;
import cn.aldevia.sdk.core.java.model.local.ResultPacket;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class SizedPayloadCodec {

    public static final ResultPacket decode(byte[] bytes) {
        ResultPacket bean = new ResultPacket();
        decodeInto(bytes, bean);
        return bean;
    }

    public static final int decodeInto(byte[] bytes, ResultPacket bean) {
        int position = 0;
        position = HeaderCodec.decodeInto(bytes, bean);
        ByteBuffer buffer = ByteBuffer.wrap(bytes, position, bytes.length - position);
        try {
            bean.msgId = buffer.getShort();
            bean.status = buffer.get();
            bean.type = buffer.get();
            // type doubles as the payload length and is a signed byte, so values 0 to 127 size the
            // payload, while 0x80 and above are negative and stop decoding in newField.
            bean.payload = newField(bean.type);
            if (bean.payload.length > 0) {
                buffer.get(bean.payload);
            }
        } catch (BufferUnderflowException e) {
        }
        return buffer.position();
    }

    /**
     * Gives a negative length the same BufferUnderflowException as short input, so decodeInto's
     * one catch handles both.
     */
    private static byte[] newField(int length) {
        if (length < 0) {
            throw new BufferUnderflowException();
        }
        return new byte[length];
    }

    public static final byte[] encode(ResultPacket bean) {
        ByteBuffer buffer = ByteBuffer.allocate(encodedSize(bean));
        byte[] headerData = HeaderCodec.encode(bean);
        if (headerData != null) {
            buffer.put(headerData);
        }
        buffer.putShort(bean.msgId);
        buffer.put(bean.status);
        buffer.put(bean.type);
        if (bean.payload != null && bean.payload.length != 0) {
            buffer.put(bean.payload);
        }
        else {
            // A null or empty payload is written as type zero bytes. A non-empty one must be
            // exactly type bytes long to fill the reserved space.
            buffer.put(new byte[bean.type]);
        }
        return buffer.array();
    }

    public static final int encodedSize(ResultPacket bean) {
        int size = 0;
        // 4 = msgId 2 + status 1 + type 1. For example, type = 6 gives 4 + 6 = 10, plus the
        // header.
        size += 4 + bean.type;
        size += HeaderCodec.encodedLength(bean);
        return size;
    }

}
