/*
 * Serializes an acknowledgement carrying a 2-byte msgId and a 1-byte status after the HeaderCodec
 * header. decodeInto reads the header and then both fields, and encode writes the same fields into
 * a buffer sized by encodedLength.
 */
package cn.aldevia.sdk.core.java.model.tlv.cloud;

import cn.aldevia.sdk.core.java.model.cloud.StatusPacket;
import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ShortAckPacketCodec {
    public static final StatusPacket decode(byte[] in){
        StatusPacket out = new StatusPacket();
        decodeInto(in, out);
        return out;
    }

    /**
     * On success, returns the array index after status. If only status is missing, msgId has
     * already been overwritten by the time the exception reaches the caller.
     */
    public static final int decodeInto(byte[] in, StatusPacket out){
        int offset = 0;
        ByteBuffer bb;
        offset += HeaderCodec.decodeInto(in, out);
        bb = ByteBuffer.wrap(in, offset, in.length - offset);
        // A short body throws BufferUnderflowException, so a truncated ack is not taken as a
        // status of 0.
        try {
            out.msgId = bb.getShort();
            out.status = bb.get();
        } catch (BufferUnderflowException e) {
            throw e;
        }
        offset = bb.position();
        return offset;
    }

    public static final byte[] encode(StatusPacket in){
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(in));
        byte[] tmp;

        // header
        tmp = HeaderCodec.encode(in);
        if(tmp != null){
            bb.put(tmp);
        }

        // field
        bb.putShort(in.msgId);
        bb.put(in.status);

        return bb.array();
    }

    /**
     * Header length plus 3 body bytes.
     */
    public static final int encodedLength(StatusPacket in) {
        int length = 0;
        // header
        length += HeaderCodec.encodedLength(in);

        // field
        length += 2; // id
        length += 1; // status

        return length;
    }
}
