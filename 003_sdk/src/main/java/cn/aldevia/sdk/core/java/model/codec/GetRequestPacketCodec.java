/*
 * Encodes and decodes a get request: the 4-byte header followed by a big-endian 2-byte msgId and a
 * 1-byte flags field. packetLen is not checked against the body. Short input leaves unread fields
 * unchanged, and decodeInto returns the absolute position reached.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.cloud.GetRequestPacket;
import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class GetRequestPacketCodec {

    public static final GetRequestPacket decode(byte[] bytes) {
        GetRequestPacket msg = new GetRequestPacket();
        decodeInto(bytes, msg);
        return msg;
    }

    public static final int decodeInto(byte[] bytes, GetRequestPacket msg) {
        int pos = 0;
        pos = HeaderCodec.decodeInto(bytes, msg);

        ByteBuffer bb = ByteBuffer.wrap(bytes, pos, bytes.length - pos);
        try {
            msg.msgId = bb.getShort();
            msg.flags = bb.get();
        } catch (BufferUnderflowException e) {
            // ignore
        }

        return bb.position();
    }

    public static final byte[] encode(GetRequestPacket msg) {
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(msg));
        byte[] headerBytes = HeaderCodec.encode(msg);
        if (headerBytes != null) {
            bb.put(headerBytes);
        }
        bb.putShort(msg.msgId);
        // packetLen is written as it is set on msg and is not derived from these 3 body bytes
        // here.
        bb.put(msg.flags);
        return bb.array();
    }

    public static final int encodedLength(GetRequestPacket msg) {
        int _length = 0;

        // 3 = msgId 2 + flags 1, so a full packet is 7 bytes.
        _length += 3;
        _length += HeaderCodec.encodedLength(msg);
        return _length;
    }

}
