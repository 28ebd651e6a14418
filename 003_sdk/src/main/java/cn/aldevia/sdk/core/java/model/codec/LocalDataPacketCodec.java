package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.local.FlagStatusPacket;
import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Body after header: timestamp(4), msgId(2), mode(1), flags(1). Bit 7 adds a 2-byte dataLen, a
 * positive dataLen adds dataA, and bit 6 adds a dataB filling the rest of packetLen.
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
            out.timestamp = bb.getInt();
            out.msgId = bb.getShort();
            out.mode = bb.get();
            out.flags = bb.get();
            // Without bit 7, dataLen keeps the value out already had and still decides whether
            // dataA is read.
            if(out.isBit7Set()) {
                out.dataLen = bb.getShort();
            }
            if(out.dataLen > 0) {
                out.dataA = new byte[out.dataLen];
                if(out.dataA.length > 0){
                    bb.get(out.dataA);
                }
            }
            if(out.isBit6Set()) {
                // dataB is packetLen minus the 8 fixed bytes, dataA, and its 2-byte length
                // field, which is deducted whenever bit 7 is set. For example, packetLen
                // 30, dataLen 6: 30 - 8 - 6 - 2 = 14 bytes. A negative result stops decoding.
                byte[] dataB = new byte[checkLength(out.packetLen - 4 - 2 - 1 - 1 - out.dataLen - (out.isBit7Set() ? 2 : 0))];
                if(dataB.length > 0){
                    bb.get(dataB);
                }
                out.dataB = dataB;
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
        bb.putInt(in.timestamp);
        bb.putShort(in.msgId);
        bb.put(in.mode);
        bb.put(in.flags);
        if(in.isBit7Set()) {
            bb.putShort(in.dataLen);
        }
        if(in.dataLen > 0) {
            if(in.dataA == null || in.dataA.length == 0){
                bb.put(new byte[in.dataLen]);
            }else{
                bb.put(in.dataA);
            }
        }
        if(in.isBit6Set()) {
            if(in.dataB == null || in.dataB.length == 0){
                // Uses the same formula as decode. A supplied dataB must be exactly that long,
                // because encodedLength sizes the buffer from packetLen, not from dataB.length.
                bb.put(new byte[in.packetLen - 4 - 2 - 1 - 1 - in.dataLen - (in.isBit7Set() ? 2 : 0)]);
            }else{
                bb.put(in.dataB);
            }
        }

        return bb.array();
    }

    public static final int encodedLength(FlagStatusPacket in) {
        int length = 0;
        // field
        length += 4; // timestamp
        length += 2; // msgId
        length += 1; // mode
        length += 1; // flags
        if(in.isBit7Set()) {
            length += 2; // dataLen
        }
        if(in.dataLen > 0) {
            length += in.dataLen; // dataA
        }
        if(in.isBit6Set()) {
            length += in.packetLen - 4 - 2 - 1 - 1 - in.dataLen - (in.isBit7Set() ? 2 : 0); // dataB
        }

        // header
        length += HeaderCodec.encodedLength(in);

        return length;
    }
}
