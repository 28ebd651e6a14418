/*
 * Reads and writes a PairingRequestPacket whose body after the HeaderCodec header is a single
 * big-endian two-byte msgId; encodedSize counts the header plus those two bytes.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;
import cn.aldevia.sdk.core.java.model.local.PairingRequestPacket;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PairingRequestCodec {

    public static final PairingRequestPacket decode(byte[] bytes) {
        PairingRequestPacket bean = new PairingRequestPacket();
        decodeInto(bytes, bean);
        return bean;
    }

    public static final int decodeInto(byte[] bytes, PairingRequestPacket bean) {
        int position = 0;
        position = HeaderCodec.decodeInto(bytes, bean);
        ByteBuffer buffer = ByteBuffer.wrap(bytes, position, bytes.length - position);
        try {
            // If fewer than two bytes follow the header, msgId keeps its prior value and the
            // returned offset equals the header's end.
            bean.msgId = buffer.getShort();
        } catch (BufferUnderflowException e) {
        }
        return buffer.position();
    }

    public static final byte[] encode(PairingRequestPacket bean) {
        ByteBuffer buffer = ByteBuffer.allocate(encodedSize(bean));
        byte[] headerData = HeaderCodec.encode(bean);
        if (headerData != null) {
            buffer.put(headerData);
        }
        // The buffer was sized to exactly header length plus two, so after this put the backing
        // array is full and is returned whole.
        buffer.putShort(bean.msgId);
        return buffer.array();
    }

    public static final int encodedSize(PairingRequestPacket bean) {
        int size = 0;
        size += 2;
        size += HeaderCodec.encodedLength(bean);
        return size;
    }

}
