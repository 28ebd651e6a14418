/*
 * Reads and writes a StatusPacket: a header from HeaderCodec, a two-byte msgId and a one-byte
 * status, then, only where isStatusOk() holds, a one-byte type, three two-byte lengths and a
 * payload sized by lenC. decodeInto, encode and encodedSize test the same condition for the same
 * fields in the same order, so a change to one must be made in all three.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;
import cn.aldevia.sdk.core.java.model.local.StatusPacket;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class OptionalFieldCodec {

    public static final StatusPacket decode(byte[] bytes) {
        StatusPacket bean = new StatusPacket();
        decodeInto(bytes, bean);
        return bean;
    }

    public static final int decodeInto(byte[] bytes, StatusPacket bean) {
        int position = 0;
        position = HeaderCodec.decodeInto(bytes, bean);
        // Positions stay absolute within bytes, so the value returned at the end is the offset
        // just past the last byte consumed.
        ByteBuffer buffer = ByteBuffer.wrap(bytes, position, bytes.length - position);
        try {
            bean.msgId = buffer.getShort();
            bean.status = buffer.get();
            if (bean.isStatusOk()) {
                bean.type = buffer.get();
            }
            if (bean.isStatusOk()) {
                bean.lenA = buffer.getShort();
            }
            if (bean.isStatusOk()) {
                bean.lenB = buffer.getShort();
            }
            if (bean.isStatusOk()) {
                bean.lenC = buffer.getShort();
            }
            if (bean.isStatusOk()) {
                // lenC is read as a signed short, so a prefix of 0xFFFF gives -1. newField then
                // throws, which ends decoding with payload left unset.
                bean.payload = newField(bean.lenC);
                if (bean.payload.length > 0) {
                    buffer.get(bean.payload);
                }
            }
        } catch (BufferUnderflowException e) {
        }
        return buffer.position();
    }

    /**
     * Turns a negative length into BufferUnderflowException so the decoder's single catch stops
     * decoding for it, just as it does for truncated input.
     */
    private static byte[] newField(int length) {
        if (length < 0) {
            throw new BufferUnderflowException();
        }
        return new byte[length];
    }

    public static final byte[] encode(StatusPacket bean) {
        ByteBuffer buffer = ByteBuffer.allocate(encodedSize(bean));
        byte[] headerData = HeaderCodec.encode(bean);
        if (headerData != null) {
            buffer.put(headerData);
        }
        buffer.putShort(bean.msgId);
        buffer.put(bean.status);
        if (bean.isStatusOk()) {
            buffer.put(bean.type);
        }
        if (bean.isStatusOk()) {
            buffer.putShort(bean.lenA);
        }
        if (bean.isStatusOk()) {
            buffer.putShort(bean.lenB);
        }
        if (bean.isStatusOk()) {
            buffer.putShort(bean.lenC);
        }
        if (bean.isStatusOk()) {
            // encodedSize reserves lenC bytes here, so a non-empty payload must be exactly lenC
            // long: a longer one overflows the allocated buffer and a shorter one leaves zeros at
            // the end. A null or empty payload is written as lenC zero bytes.
            if (bean.payload != null && bean.payload.length != 0) {
                buffer.put(bean.payload);
            }
            else {
                buffer.put(new byte[bean.lenC]);
            }
        }
        return buffer.array();
    }

    public static final int encodedSize(StatusPacket bean) {
        int size = 0;
        if (bean.isStatusOk()) {
            size += 1;
        }
        if (bean.isStatusOk()) {
            size += 2;
        }
        if (bean.isStatusOk()) {
            size += 2;
        }
        if (bean.isStatusOk()) {
            size += 2;
        }
        if (bean.isStatusOk()) {
            size += bean.lenC;
        }
        // The 3 covers msgId and status, which are present in every case. For example, with
        // isStatusOk() true and lenC = 5 the size is 1 + 2 + 2 + 2 + 5 + 3 = 15, plus the header
        // length.
        size += 3;
        size += HeaderCodec.encodedLength(bean);
        return size;
    }

}
