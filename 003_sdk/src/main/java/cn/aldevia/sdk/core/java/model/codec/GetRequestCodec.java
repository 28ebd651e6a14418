/*
 * Handles a get request whose body after the header is a 4-byte timestamp, a 2-byte msgId and a
 * 1-byte flag, all big-endian by ByteBuffer's default. decodeInto and encode walk these fields in
 * the same order, and encodedLength must count the same 7 bytes for encode's buffer to fit.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.local.GetRequestPacket;
import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class GetRequestCodec {
    public static final GetRequestPacket decode(byte[] in){
        GetRequestPacket out = new GetRequestPacket();
        decodeInto(in, out);
        return out;
    }

    /**
     * Fields are read one at a time. A body of 4 or 5 bytes sets only timestamp, and 6 bytes also
     * sets msgId, before the underflow is swallowed. The return value is the array index after the
     * last field read.
     */
    public static final int decodeInto(byte[] in, GetRequestPacket out){
        int offset = 0;
        ByteBuffer bb;
        offset += HeaderCodec.decodeInto(in, out);
        bb = ByteBuffer.wrap(in, offset, in.length - offset);
        try {
            out.timestamp = bb.getInt();
            out.msgId = bb.getShort();
            out.flag = bb.get();
        } catch (BufferUnderflowException e) {
        }
        offset = bb.position();
        return offset;
    }

    public static final byte[] encode(GetRequestPacket in){
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(in));
        byte[] tmp;

        // header
        tmp = HeaderCodec.encode(in);
        if(tmp != null){
            bb.put(tmp);
        }

        // field
        bb.putInt(in.timestamp);
        bb.putShort(in.msgId);
        bb.put(in.flag);

        return bb.array();
    }

    /**
     * Header length plus 4 + 2 + 1 = 7 body bytes.
     */
    public static final int encodedLength(GetRequestPacket in) {
        int length = 0;
        // header
        length += HeaderCodec.encodedLength(in);

        // field
        length += 4; // handle
        length += 2; // id
        length += 1; // type

        return length;
    }
}
