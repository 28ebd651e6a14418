package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.local.FlagStatusPacket;
import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Body after header: handle(4), id(2), status(1), flags(1). Bit 7 adds a 2-byte extLength, a
 * positive extLength adds extData, and bit 6 adds a payload filling the rest of packetLen.
 */
public class LocalDataPacketCodec {
    public static final FlagStatusPacket decode(byte[] in){
        FlagStatusPacket out = new FlagStatusPacket();
        decodeInto(in, out);
        return out;
    }

    public static final int decodeInto(byte[] in, FlagStatusPacket out){
        int offset = 0;
        ByteBuffer bb;
        offset += HeaderCodec.decodeInto(in, out);
        bb = ByteBuffer.wrap(in, offset, in.length - offset);
        try {
            out.handle = bb.getInt();
            out.id = bb.getShort();
            out.status = bb.get();
            out.flags = bb.get();
            // Without bit 7, extLength keeps the value out already had and still decides whether
            // extData is read.
            if(out.isBit7Set()) {
                out.extLength = bb.getShort();
            }
            if(out.extLength > 0) {
                out.extData = new byte[out.extLength];
                if(out.extData.length > 0){
                    bb.get(out.extData);
                }
            }
            if(out.isBit6Set()) {
                // Payload is packetLen minus the 8 fixed bytes, extData, and its 2-byte length
                // field, which is deducted whenever extLength is positive. For example, packetLen
                // 30, extLength 6: 30 - 8 - 6 - 2 = 14 bytes. A negative result stops decoding.
                out.payload = new byte[checkLength(out.packetLen - 4 - 2 - 1 - 1 - out.extLength - (out.extLength > 0 ? 2 : 0))];
                if(out.payload.length > 0){
                    bb.get(out.payload);
                }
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

    public static final byte[] encode(FlagStatusPacket in){
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(in));
        byte[] tmp;

        // header
        tmp = HeaderCodec.encode(in);
        if(tmp != null){
            bb.put(tmp);
        }

        // field
        bb.putInt(in.handle);
        bb.putShort(in.id);
        bb.put(in.status);
        bb.put(in.flags);
        if(in.isBit7Set()) {
            bb.putShort(in.extLength);
        }
        if(in.extLength > 0) {
            if(in.extData == null || in.extData.length == 0){
                bb.put(new byte[in.extLength]);
            }else{
                bb.put(in.extData);
            }
        }
        if(in.isBit6Set()) {
            if(in.payload == null || in.payload.length == 0){
                // Uses the same formula as decode. A supplied payload must be exactly that long,
                // because encodedLength sizes the buffer from packetLen, not from payload.length.
                bb.put(new byte[in.packetLen - 4 - 2 - 1 - 1 - in.extLength - (in.extLength > 0 ? 2 : 0)]);
            }else{
                bb.put(in.payload);
            }
        }

        return bb.array();
    }

    public static final int encodedLength(FlagStatusPacket in) {
        int length = 0;
        // field
        length += 4; // handle
        length += 2; // id
        length += 1; // status
        length += 1; // flags
        if(in.isBit7Set()) {
            length += 2; // extLength
        }
        if(in.extLength > 0) {
            length += in.extLength; // extData
        }
        if(in.isBit6Set()) {
            length += in.packetLen - 4 - 2 - 1 - 1 - in.extLength - (in.extLength > 0 ? 2 : 0); // payload
        }

        // header
        length += HeaderCodec.encodedLength(in);

        return length;
    }
}
