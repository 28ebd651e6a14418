/*
 * Encodes and decodes a ticket request, which is only the 4-byte header and a big-endian 2-byte
 * msgId. decodeInto returns 6 for a complete packet and less if the input is cut short; in that
 * case msgId keeps its old value.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.cloud.GetTicketRequestPacket;
import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class GetTicketRequestPacketCodec {

    public static final GetTicketRequestPacket decode(byte[] bytes) {
        GetTicketRequestPacket msg = new GetTicketRequestPacket();
        decodeInto(bytes, msg);
        return msg;
    }

    public static final int decodeInto(byte[] bytes, GetTicketRequestPacket msg) {
        int pos = 0;
        pos = HeaderCodec.decodeInto(bytes, msg);

        ByteBuffer bb = ByteBuffer.wrap(bytes, pos, bytes.length - pos);
        try {
            msg.msgId = bb.getShort();
        } catch (BufferUnderflowException e) {
            // ignore
        }

        return bb.position();
    }

    public static final byte[] encode(GetTicketRequestPacket msg) {
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(msg));
        byte[] headerBytes = HeaderCodec.encode(msg);
        if (headerBytes != null) {
            bb.put(headerBytes);
        }
        // packetLen is written as it is set on msg and is not derived from the 2-byte body here.
        bb.putShort(msg.msgId);
        return bb.array();
    }

    public static final int encodedLength(GetTicketRequestPacket msg) {
        int _length = 0;

        // 2 bytes of msgId plus the 4-byte header, 6 in all.
        _length += 2;
        _length += HeaderCodec.encodedLength(msg);
        return _length;
    }

}
