/*
 * Reads and writes a SessionHandshakeAuthPacket that has no header: a four-byte timestamp, a
 * length-prefixed dhP, the one-byte dhG and a length-prefixed pubKey. Both lengths are two-byte
 * big-endian values, and encodedSize counts exactly the fields that encode writes.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.local.SessionHandshakeAuthPacket;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class SessionHandshakeAuthCodec {

    public static final SessionHandshakeAuthPacket decode(byte[] bytes) {
        SessionHandshakeAuthPacket bean = new SessionHandshakeAuthPacket();
        decodeInto(bytes, bean);
        return bean;
    }

    public static final int decodeInto(byte[] bytes, SessionHandshakeAuthPacket bean) {
        int position = 0;
        // Reading starts at index 0 of bytes, so the returned position is also the number of bytes
        // consumed.
        ByteBuffer buffer = ByteBuffer.wrap(bytes, position, bytes.length - position);
        try {
            bean.timestamp = buffer.getInt();
            bean.dhPLen = buffer.getShort();
            // A negative dhPLen, such as 0xFFFF read as -1, makes newField throw, and decoding
            // stops before dhP; pubKeyLen behaves the same way.
            bean.dhP = newField(bean.dhPLen);
            if (bean.dhP.length > 0) {
                buffer.get(bean.dhP);
            }
            bean.dhG = buffer.get();
            bean.pubKeyLen = buffer.getShort();
            bean.pubKey = newField(bean.pubKeyLen);
            if (bean.pubKey.length > 0) {
                buffer.get(bean.pubKey);
            }
        } catch (BufferUnderflowException e) {
        }
        return buffer.position();
    }

    /**
     * Turns a negative length into BufferUnderflowException so decodeInto's one catch covers it.
     */
    private static byte[] newField(int length) {
        if (length < 0) {
            throw new BufferUnderflowException();
        }
        return new byte[length];
    }

    public static final byte[] encode(SessionHandshakeAuthPacket bean) {
        ByteBuffer buffer = ByteBuffer.allocate(encodedSize(bean));
        buffer.putInt(bean.timestamp);
        buffer.putShort(bean.dhPLen);
        if (bean.dhP != null && bean.dhP.length != 0) {
            buffer.put(bean.dhP);
        }
        else {
            // A null or empty dhP becomes dhPLen zero bytes. A non-empty one must be exactly
            // dhPLen long to match the reserved size, and pubKey follows the same rule.
            buffer.put(new byte[bean.dhPLen]);
        }
        buffer.put(bean.dhG);
        buffer.putShort(bean.pubKeyLen);
        if (bean.pubKey != null && bean.pubKey.length != 0) {
            buffer.put(bean.pubKey);
        }
        else {
            buffer.put(new byte[bean.pubKeyLen]);
        }
        return buffer.array();
    }

    public static final int encodedSize(SessionHandshakeAuthPacket bean) {
        int size = 0;
        // 6 = timestamp 4 + dhPLen 2; the 1 and 2 are dhG and pubKeyLen. For example, dhPLen = 128
        // and pubKeyLen = 128 give 6 + 128 + 1 + 2 + 128 = 265.
        size += 6 + bean.dhPLen + 1 + 2 + bean.pubKeyLen;
        return size;
    }

}
