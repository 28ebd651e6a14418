/*
 * Reads and writes a ConfigResponsePacket: a header, a two-byte msgId and a one-byte status, then,
 * where isStatusOk() holds, an eight-byte dataA, a one-byte lenA and three length-prefixed blocks
 * sized by lenB, lenC and lenD. On decode the lenC/dataC and lenD/dataD pairs are read only if
 * bytes remain after dataB. encode and encodedSize include those pairs whenever isStatusOk()
 * holds. All three methods must keep the same field order.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;
import cn.aldevia.sdk.core.java.model.local.ConfigResponsePacket;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class OptionalFlagCodec {

    public static final ConfigResponsePacket decode(byte[] bytes) {
        ConfigResponsePacket bean = new ConfigResponsePacket();
        decodeInto(bytes, bean);
        return bean;
    }

    public static final int decodeInto(byte[] bytes, ConfigResponsePacket bean) {
        int position = 0;
        position = HeaderCodec.decodeInto(bytes, bean);
        ByteBuffer buffer = ByteBuffer.wrap(bytes, position, bytes.length - position);
        try {
            bean.msgId = buffer.getShort();
            bean.status = buffer.get();
            if (bean.isStatusOk()) {
                // dataA has a fixed width of eight bytes and no length prefix, so exactly eight
                // bytes are consumed or the read underflows.
                bean.dataA = new byte[8];
                if (bean.dataA.length > 0) {
                    buffer.get(bean.dataA);
                }
            }
            if (bean.isStatusOk()) {
                // lenA is a single byte and sizes nothing in this codec; only lenB, lenC and lenD
                // give the length of the block that follows each of them.
                bean.lenA = buffer.get();
            }
            if (bean.isStatusOk()) {
                bean.lenB = buffer.getShort();
            }
            if (bean.isStatusOk()) {
                // A negative lenB, such as 0xFFFF read as -1, makes newField throw. Decoding then
                // stops before dataB and before the whole trailing section.
                bean.dataB = newField(bean.lenB);
                if (bean.dataB.length > 0) {
                    buffer.get(bean.dataB);
                }
            }
            // the trailing fields are read only when bytes are left
            if (buffer.hasRemaining()) {
                if (bean.isStatusOk()) {
                    // hasRemaining is tested only once. If some bytes remain but too few for both
                    // trailing pairs, reading stops at the first field that underflows and the
                    // later fields keep their prior values.
                    bean.lenC = buffer.getShort();
                }
                if (bean.isStatusOk()) {
                    bean.dataC = newField(bean.lenC);
                    if (bean.dataC.length > 0) {
                        buffer.get(bean.dataC);
                    }
                }
                if (bean.isStatusOk()) {
                    bean.lenD = buffer.getShort();
                }
                if (bean.isStatusOk()) {
                    bean.dataD = newField(bean.lenD);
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
     * Maps a negative length onto BufferUnderflowException so the one catch in decodeInto covers
     * both bad prefixes and truncated input.
     */
    private static byte[] newField(int length) {
        if (length < 0) {
            throw new BufferUnderflowException();
        }
        return new byte[length];
    }

    public static final byte[] encode(ConfigResponsePacket bean) {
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
                // When dataA is null or empty, eight zero bytes are written so the output still
                // matches the eight bytes that encodedSize reserves.
                buffer.put(new byte[8]);
            }
        }
        if (bean.isStatusOk()) {
            buffer.put(bean.lenA);
        }
        if (bean.isStatusOk()) {
            buffer.putShort(bean.lenB);
        }
        if (bean.isStatusOk()) {
            // A non-empty dataB must be exactly lenB bytes long to fill its reserved space; a null
            // or empty one is written as lenB zero bytes.
            if (bean.dataB != null && bean.dataB.length != 0) {
                buffer.put(bean.dataB);
            }
            else {
                buffer.put(new byte[bean.lenB]);
            }
        }
        // Unlike decodeInto, encode writes the trailing pairs without checking for remaining data.
        // A packet decoded without them therefore re-encodes with both length prefixes present.
        if (bean.isStatusOk()) {
            buffer.putShort(bean.lenC);
        }
        if (bean.isStatusOk()) {
            if (bean.dataC != null && bean.dataC.length != 0) {
                buffer.put(bean.dataC);
            }
            else {
                buffer.put(new byte[bean.lenC]);
            }
        }
        if (bean.isStatusOk()) {
            buffer.putShort(bean.lenD);
        }
        if (bean.isStatusOk()) {
            if (bean.dataD != null && bean.dataD.length != 0) {
                buffer.put(bean.dataD);
            }
            else {
                buffer.put(new byte[bean.lenD]);
            }
        }
        return buffer.array();
    }

    public static final int encodedSize(ConfigResponsePacket bean) {
        int size = 0;
        if (bean.isStatusOk()) {
            size += 8;
        }
        if (bean.isStatusOk()) {
            size += 1;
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
        if (bean.isStatusOk()) {
            size += 2;
        }
        if (bean.isStatusOk()) {
            size += bean.lenD;
        }
        // The 3 is msgId plus status. For example, with lenB = 4, lenC = 0 and lenD = 2 the size
        // is 8 + 1 + 2 + 4 + 2 + 0 + 2 + 2 + 3 = 24, plus the header.
        size += 3;
        size += HeaderCodec.encodedLength(bean);
        return size;
    }

}
