package cn.aldevia.sdk.core.java.model.tlv.cloud;

import cn.aldevia.sdk.core.java.model.cloud.ResultPacket;
import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Layout after header: msgId(2), kind(1), id(4), payload(4), then optionally payloadLen(2),
 * extraLen(2), extra.
 */
public class CloudDataPacketCodec {
    public static final ResultPacket decode(byte[] in){
        ResultPacket out = new ResultPacket();
        decodeInto(in, out);
        return out;
    }

    public static final int decodeInto(byte[] in, ResultPacket out){
        int offset = 0;
        ByteBuffer bb;
        offset += HeaderCodec.decodeInto(in, out);
        bb = ByteBuffer.wrap(in, offset, in.length - offset);
        try {
            out.msgId = bb.getShort();
            out.kind = bb.get();
            out.id = bb.getInt();
            out.payload = new byte[4];
            if(out.payload.length > 0){
                bb.get(out.payload);
            }
            // The extra block is read only when bytes remain after the 11 fixed bytes. A partial
            // block underflows and leaves the earlier fields set.
            if(bb.hasRemaining()){
                out.payloadLen = bb.getShort();
                out.extraLen = bb.getShort();
                // A negative signed-short length stops decoding before allocation.
                out.extra = new byte[checkLength(out.extraLen)];
                bb.get(out.extra);
            }
        } catch (BufferUnderflowException e) {
        }
        offset = bb.position();
        return offset;
    }

    private static int checkLength(int length) {
        if (length < 0) {
            throw new BufferUnderflowException();
        }
        return length;
    }

    public static final byte[] encode(ResultPacket in){
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(in));
        byte[] tmp;

        // header
        tmp = HeaderCodec.encode(in);
        if(tmp != null){
            bb.put(tmp);
        }

        // field
        bb.putShort(in.msgId);
        bb.put(in.kind);
        bb.putInt(in.id);
        // Null or empty payload is sent as 4 zero bytes. A supplied array must be 4 bytes long
        // to keep the layout.
        if(in.payload == null || in.payload.length == 0){
            bb.put(new byte[4]);
        }else{
            bb.put(in.payload);
        }
        bb.putShort(in.payloadLen);
        bb.putShort(in.extraLen);
        if(in.extra != null){
            bb.put(in.extra);
        }

        return bb.array();
    }

    public static final int encodedLength(ResultPacket in) {
        int length = 0;
        // header
        length += HeaderCodec.encodedLength(in);

        // field
        length += 2; // msgId
        length += 1; // kind
        length += 4; // id
        length += 4; // payload
        // the extra fields are always counted and written by encode
        length += 2; // payloadLen
        length += 2; // extraLen
        length += in.extraLen; // extra

        return length;
    }
}
