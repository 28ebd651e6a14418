/*
 * Reads and writes a DataResponsePacket: a header, a two-byte msgId and a one-byte status, then,
 * where isStatusOk() holds, an eight-byte dataA followed by up to three blocks, each behind a
 * two-byte length. The decoder reads the second and third blocks only if bytes remain after the
 * first, while encode and encodedSize always include them under isStatusOk(). Each length field
 * sizes the data field one letter after it.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;
import cn.aldevia.sdk.core.java.model.local.DataResponsePacket;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class OptionalTlvCodec {

    public static final DataResponsePacket decode(byte[] bytes) {
        DataResponsePacket bean = new DataResponsePacket();
        decodeInto(bytes, bean);
        return bean;
    }

    public static final int decodeInto(byte[] bytes, DataResponsePacket bean) {
        int position = 0;
        position = HeaderCodec.decodeInto(bytes, bean);
        ByteBuffer buffer = ByteBuffer.wrap(bytes, position, bytes.length - position);
        try {
            bean.msgId = buffer.getShort();
            bean.status = buffer.get();
            if (bean.isStatusOk()) {
                // dataA is fixed at eight bytes with no length prefix; a shorter remainder
                // underflows and stops decoding.
                bean.dataA = new byte[8];
                if (bean.dataA.length > 0) {
                    buffer.get(bean.dataA);
                }
            }
            if (bean.isStatusOk()) {
                // lenA sizes dataB, lenB sizes dataC and lenC sizes dataD. All three are two-byte
                // signed values, so prefixes of 0x8000 and above are negative and stop the decode
                // through newField.
                bean.lenA = buffer.getShort();
            }
            if (bean.isStatusOk()) {
                bean.dataB = newField(bean.lenA);
                if (bean.dataB.length > 0) {
                    buffer.get(bean.dataB);
                }
            }
            // the trailing fields are read only when bytes are left
            if (buffer.hasRemaining()) {
                // The remaining-bytes test runs once, before lenB. If bytes remain but run out
                // partway through, the fields from the failing read onward keep their prior
                // values.
                if (bean.isStatusOk()) {
                    bean.lenB = buffer.getShort();
                }
                if (bean.isStatusOk()) {
                    bean.dataC = newField(bean.lenB);
                    if (bean.dataC.length > 0) {
                        buffer.get(bean.dataC);
                    }
                }
                if (bean.isStatusOk()) {
                    bean.lenC = buffer.getShort();
                }
                if (bean.isStatusOk()) {
                    bean.dataD = newField(bean.lenC);
                    if (bean.dataD.length > 0) {
                        buffer.get(bean.dataD);
                    }
                }
            }
        } catch (BufferUnderflowException e) {
        }
        return buffer.position();
    }

    /**
     * Makes a negative length look like truncated input, so decodeInto's one catch ends decoding
     * in both cases.
     */
    private static byte[] newField(int length) {
        if (length < 0) {
            throw new BufferUnderflowException();
        }
        return new byte[length];
    }

    public static final byte[] encode(DataResponsePacket bean) {
        ByteBuffer buffer = ByteBuffer.allocate(encodedSize(bean));
        byte[] headerData = HeaderCodec.encode(bean);
        if (headerData != null) {
            buffer.put(headerData);
        }
        buffer.putShort(bean.msgId);
        buffer.put(bean.status);
        if (bean.isStatusOk()) {
            if (bean.dataA != null && bean.dataA.length != 0) {
                buffer.put(bean.dataA);
            }
            else {
                // Eight zero bytes stand in for a null or empty dataA so the output fills the
                // fixed width that encodedSize counts.
                buffer.put(new byte[8]);
            }
        }
        if (bean.isStatusOk()) {
            buffer.putShort(bean.lenA);
        }
        if (bean.isStatusOk()) {
            // A non-empty dataB must be exactly lenA bytes long, because encodedSize reserves lenA
            // bytes for it; otherwise lenA zero bytes are written.
            if (bean.dataB != null && bean.dataB.length != 0) {
                buffer.put(bean.dataB);
            }
            else {
                buffer.put(new byte[bean.lenA]);
            }
        }
        // These trailing fields are written whenever isStatusOk() holds, even for a packet whose
        // decode skipped them for lack of bytes.
        if (bean.isStatusOk()) {
            buffer.putShort(bean.lenB);
        }
        if (bean.isStatusOk()) {
            if (bean.dataC != null && bean.dataC.length != 0) {
                buffer.put(bean.dataC);
            }
            else {
                buffer.put(new byte[bean.lenB]);
            }
        }
        if (bean.isStatusOk()) {
            buffer.putShort(bean.lenC);
        }
        if (bean.isStatusOk()) {
            if (bean.dataD != null && bean.dataD.length != 0) {
                buffer.put(bean.dataD);
            }
            else {
                buffer.put(new byte[bean.lenC]);
            }
        }
        return buffer.array();
    }

    public static final int encodedSize(DataResponsePacket bean) {
        int size = 0;
        if (bean.isStatusOk()) {
            size += 8;
        }
        if (bean.isStatusOk()) {
            size += 2;
        }
        if (bean.isStatusOk()) {
            size += bean.lenA;
        }
        if (bean.isStatusOk()) {
            size += 2;
        }
        if (bean.isStatusOk()) {
            size += bean.lenB;
        }
        if (bean.isStatusOk()) {
            size += 2;
        }
        if (bean.isStatusOk()) {
            size += bean.lenC;
        }
        // 1 + 2 is status plus msgId. For example, with lenA = 3, lenB = 0 and lenC = 1 the size
        // is 8 + 2 + 3 + 2 + 0 + 2 + 1 + 3 = 21, plus the header.
        size += 1 + 2;
        size += HeaderCodec.encodedLength(bean);
        return size;
    }

}
