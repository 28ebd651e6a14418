package cn.aldevia.sdk.core.java.model.tlv.cloud;

import cn.aldevia.sdk.core.java.model.cloud.SubscribeRequestPacket;
import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Layout after header: id(2), firstDataLength(2), firstData, secondDataLength(2), secondData,
 * fixedData(4), extraValue(2), extraDataLength(2), extraData.
 */
public class SubscribeRequestCodec {
    public static final SubscribeRequestPacket decode(byte[] in){
        SubscribeRequestPacket out = new SubscribeRequestPacket();
        decodeInto(in, out);
        return out;
    }

    public static final int decodeInto(byte[] in, SubscribeRequestPacket out){
        int offset = 0;
        ByteBuffer bb;
        offset += HeaderCodec.decodeInto(in, out);
        bb = ByteBuffer.wrap(in, offset, in.length - offset);
        try {
            out.id = bb.getShort();
            out.firstDataLength = bb.getShort();
            // Lengths are signed shorts. 0x8000 and above read as negative, and checkLength turns
            // that into underflow, so decoding stops here without allocating.
            out.firstData = new byte[checkLength(out.firstDataLength)];
            if(out.firstData.length > 0){
                bb.get(out.firstData);
            }
            out.secondDataLength = bb.getShort();
            out.secondData = new byte[checkLength(out.secondDataLength)];
            if(out.secondData.length > 0){
                bb.get(out.secondData);
            }
            // fixedData is always 4 bytes. Decoding ends after it, so the extra fields written by
            // encode are not read back and the returned offset excludes them.
            out.fixedData = new byte[4];
            if(out.fixedData.length > 0){
                bb.get(out.fixedData);
            }
        } catch (BufferUnderflowException e) {
        }
        offset = bb.position();
        return offset;
    }

    /**
     * Maps a negative length to the same underflow that the catch in decodeInto swallows.
     */
    private static int checkLength(int length) {
        if (length < 0) {
            throw new BufferUnderflowException();
        }
        return length;
    }

    public static final byte[] encode(SubscribeRequestPacket in){
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(in));
        byte[] tmp;

        // header
        tmp = HeaderCodec.encode(in);
        if(tmp != null){
            bb.put(tmp);
        }

        // field
        bb.putShort(in.id);
        bb.putShort(in.firstDataLength);
        // Null or empty data is sent as zeros of the declared length. Otherwise the array must be
        // exactly that long, because the buffer is sized from the length field.
        if(in.firstData == null || in.firstData.length == 0){
            bb.put(new byte[in.firstDataLength]);
        }else{
            bb.put(in.firstData);
        }
        bb.putShort(in.secondDataLength);
        if(in.secondData == null || in.secondData.length == 0){
            bb.put(new byte[in.secondDataLength]);
        }else{
            bb.put(in.secondData);
        }
        if(in.fixedData == null || in.fixedData.length == 0){
            bb.put(new byte[4]);
        }else{
            bb.put(in.fixedData);
        }
        bb.putShort(in.extraValue);
        bb.putShort(in.extraDataLength);
        // With extraData null, the extraDataLength bytes counted by encodedLength stay zero from
        // allocate.
        if(in.extraData != null){
            bb.put(in.extraData);
        }

        return bb.array();
    }

    public static final int encodedLength(SubscribeRequestPacket in) {
        int length = 0;
        // header
        length += HeaderCodec.encodedLength(in);

        // field
        length += 2; // id
        length += 2; // firstDataLength
        length += in.firstDataLength; // firstData
        length += 2; // secondDataLength
        length += in.secondDataLength; // secondData
        length += 4; // fixedData
        length += 2; // extraValue
        length += 2; // extraDataLength
        length += in.extraDataLength; // extraData

        return length;
    }
}
