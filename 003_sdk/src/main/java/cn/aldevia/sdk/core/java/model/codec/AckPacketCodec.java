/*
 * Converts an acknowledgement packet to and from bytes: the 4-byte header, then a big-endian
 * 2-byte msgId, a 1-byte kind and a fixed 4-byte data field. encode sizes its buffer with
 * encodedLength before writing.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.cloud.AckPacket;
import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class AckPacketCodec {

    public static final AckPacket decode(byte[] bytes) {
        AckPacket msg = new AckPacket();
        decodeInto(bytes, msg);
        return msg;
    }

    public static final int decodeInto(byte[] bytes, AckPacket msg) {
        int pos = 0;
        pos = HeaderCodec.decodeInto(bytes, msg);

        ByteBuffer bb = ByteBuffer.wrap(bytes, pos, bytes.length - pos);
        try {
            msg.msgId = bb.getShort();
            msg.kind = bb.get();
            // data is always read as 4 bytes, whatever the header's packetLen says.
            msg.data = new byte[4];
            if (msg.data.length > 0) {
                bb.get(msg.data);
            }
        } catch (BufferUnderflowException e) {
            // Unlike the other codecs here, a short body reaches the caller as
            // BufferUnderflowException instead of being swallowed.
            throw e;
        }

        return bb.position();
    }

    public static final byte[] encode(AckPacket msg) {
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(msg));
        byte[] headerBytes = HeaderCodec.encode(msg);
        if (headerBytes != null) {
            bb.put(headerBytes);
        }
        bb.putShort(msg.msgId);
        bb.put(msg.kind);
        // Null or empty data is written as 4 zero bytes. Data longer than 4 bytes does not fit the
        // buffer.
        if (msg.data != null && msg.data.length != 0) {
            bb.put(msg.data);
        } else {
            bb.put(new byte[4]);
        }
        return bb.array();
    }

    public static final int encodedLength(AckPacket msg) {
        int _length = 0;

        // 7 = msgId 2 + kind 1 + data 4, so a full packet is 11 bytes with the header.
        _length += 7;
        _length += HeaderCodec.encodedLength(msg);
        return _length;
    }

}
