/*
 * Handles a packet whose body after the header starts with a flags byte that decides which
 * optional parts follow. flag7 adds a 2-byte extLength, a positive extLength adds that many extra
 * bytes, flag3 adds an 8-byte timestamp, and flag6 adds a payload filling the rest of packetLen.
 * decodeInto, encode and encodedLength test the same flags in the same order, so any layout change
 * must be made in all three. packetLen comes from the header, which decodeInto reads before the
 * body.
 */
package cn.aldevia.sdk.core.java.model.tlv.cloud;

import cn.aldevia.sdk.core.java.model.cloud.HeaderFlagsPacket;
import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class CloudFlagPacketCodec {
    public static final HeaderFlagsPacket decode(byte[] in){
        HeaderFlagsPacket out = new HeaderFlagsPacket();
        decodeInto(in, out);
        return out;
    }

    public static final int decodeInto(byte[] in, HeaderFlagsPacket out){
        int offset = 0;
        ByteBuffer bb;
        offset += HeaderCodec.decodeInto(in, out);
        bb = ByteBuffer.wrap(in, offset, in.length - offset);
        try {
            out.flags = bb.get();
            // Without flag7, extLength keeps whatever value out already held and still decides
            // whether extra is read, so a reused packet object carries its old length over.
            if(out.isFlag7()){
                out.extLength = bb.getShort();
            }
            if(out.extLength > 0){
                // extLength is a signed short, so 0x8000 and above reads negative and skips extra
                // here instead of throwing.
                out.extra = new byte[out.extLength];
                if(out.extra.length > 0){
                    bb.get(out.extra);
                }
            }
            if(out.isFlag3()){
                out.timestamp = bb.getLong();
            }
            if(out.isFlag6()){
                // Payload is packetLen minus the rest of the body, with packetLen as left by the
                // header decode. For example, packetLen 20, extLength 4, flag3 set: 20 - 1 - 4 - 2
                // - 8 = 5 bytes. The 2 is deducted whenever flag7 is set.
                byte[] payload = new byte[checkLength(out.packetLen - 1 - out.extLength - (out.isFlag7() ? 2 : 0) - (out.isFlag3() ? 8 : 0))];
                if(payload.length > 0){
                    bb.get(payload);
                }
                out.payload = payload;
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

    public static final byte[] encode(HeaderFlagsPacket in){
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(in));
        byte[] tmp;

        // header
        tmp = HeaderCodec.encode(in);
        if(tmp != null){
            bb.put(tmp);
        }

        // field
        bb.put(in.flags);
        if(in.isFlag7()){
            bb.putShort(in.extLength);
        }
        // A null or empty extra is written as extLength zero bytes. A supplied extra must be
        // exactly extLength long to fit the buffer.
        if(in.extLength > 0) {
            if(in.extra == null || in.extra.length == 0){
                bb.put(new byte[in.extLength]);
            }else{
                bb.put(in.extra);
            }
        }
        if(in.isFlag3()){
            bb.putLong(in.timestamp);
        }
        if(in.isFlag6()) {
            if(in.payload == null || in.payload.length == 0){
                // Uses the same formula as decodeInto, so with no payload the body still spans
                // packetLen bytes, ending in zeros. A supplied payload must have that length,
                // because encodedLength sizes the buffer from packetLen.
                bb.put(new byte[in.packetLen - 1 - in.extLength - (in.isFlag7() ? 2 : 0) - (in.isFlag3() ? 8 : 0)]);
            }else{
                bb.put(in.payload);
            }
        }

        return bb.array();
    }

    /**
     * Counts the body under the same flag tests as encode, then adds the header. For example, with
     * flag7 and flag6 set, extLength 3 and packetLen 10, the body is 1 + 2 + 3 + (10 - 1 - 3 - 2)
     * = 10 bytes, matching packetLen.
     */
    public static final int encodedLength(HeaderFlagsPacket in) {
        int length = 0;
        // field
        length += 1; // flags
        if(in.isFlag7()){
            length += 2; // extLength
        }
        if(in.extLength > 0) {
            length += in.extLength; // extData
        }
        if(in.isFlag3()){
            length += 8; // extValue
        }
        if(in.isFlag6()) {
            length += in.packetLen - 1 - in.extLength - (in.isFlag7() ? 2 : 0) - (in.isFlag3() ? 8 : 0); // payload
        }

        // header
        length += HeaderCodec.encodedLength(in);

        return length;
    }
}
