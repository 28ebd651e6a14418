package cn.aldevia.sdk.core.java.model.tlv.cloud;

import cn.aldevia.sdk.core.java.model.cloud.SysEventPacket;
import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Body after header: eventType(2), eventLen(2), then eventLen bytes of eventPayload.
 */
public class CloudBytesPacketCodec {
    public static final SysEventPacket decode(byte[] in){
        SysEventPacket out = new SysEventPacket();
        decodeInto(in, out);
        return out;
    }

    public static final int decodeInto(byte[] in, SysEventPacket out){
        int offset = 0;
        ByteBuffer bb;
        offset += HeaderCodec.decodeInto(in, out);
        bb = ByteBuffer.wrap(in, offset, in.length - offset);
        try {
            out.eventType = bb.getShort();
            out.eventLen = bb.getShort();
            // eventLen is a signed short, so 32767 is the largest usable length. 0x8000 and
            // above reads negative and ends decoding here, with eventType and eventLen already set.
            out.eventPayload = new byte[checkLength(out.eventLen)];
            if(out.eventPayload.length > 0){
                bb.get(out.eventPayload);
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

    public static final byte[] encode(SysEventPacket in){
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(in));
        byte[] tmp;

        // header
        tmp = HeaderCodec.encode(in);
        if(tmp != null){
            bb.put(tmp);
        }

        // field
        bb.putShort(in.eventType);
        bb.putShort(in.eventLen);
        // Null or empty eventPayload goes out as eventLen zero bytes. A non-empty array must be
        // exactly eventLen long, since the buffer is sized from the field.
        if(in.eventPayload == null || in.eventPayload.length == 0){
            bb.put(new byte[in.eventLen]);
        }else{
            bb.put(in.eventPayload);
        }

        return bb.array();
    }

    public static final int encodedLength(SysEventPacket in) {
        int length = 0;
        // header
        length += HeaderCodec.encodedLength(in);

        // field
        length += 2; // eventType
        length += 2; // eventLen
        length += in.eventLen; // eventPayload

        return length;
    }
}
