/*
 * Reads and writes a multi-frame response. HeaderCodec handles the header, and this class handles
 * the body fields, where each variable array is sized from the byte before it. Nested frames go to
 * NestedPacketCodec, which only receives a copy of the remaining bytes, so after each frame the
 * position is moved on by that frame's encoded length. encode writes the fields in the same order
 * into a buffer sized by encodedLength, which counts frameOne to frameThree.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.local.MultiFramePacket;
import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;
import cn.aldevia.sdk.core.java.model.tlv.NestedPacketCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Body after header: msgId(2), flags(1), option(1), count(1), payload, mode(1),
 * extra, then nested frames. Three frames are always decoded, and a fourth only when bytes
 * remain.
 */
public class DeviceInfoResponseCodec {
    public static final MultiFramePacket decode(byte[] in){
        MultiFramePacket out = new MultiFramePacket();
        decodeInto(in, out);
        return out;
    }

    public static final int decodeInto(byte[] in, MultiFramePacket out){
        int offset = 0;
        ByteBuffer bb;
        offset += HeaderCodec.decodeInto(in, out);
        bb = ByteBuffer.wrap(in, offset, in.length - offset);
        try {
            out.msgId = bb.getShort();
            out.flags = bb.get();
            out.option = bb.get();
            out.count = bb.get();
            // count is a signed byte, so 0x80 and above reads negative. checkLength then throws,
            // the catch ends decoding, and the largest payload is 127 bytes. For example, count 5
            // reads 5 payload bytes.
            out.payload = new byte[checkLength(out.count)];
            if(out.payload.length > 0){
                bb.get(out.payload);
            }
            out.mode = bb.get();
            // mode also serves as the length of extra, under the same 0 to 127 rule. Mode 0 gives
            // an empty array and no read.
            out.extra = new byte[checkLength(out.mode)];
            if(out.extra.length > 0){
                bb.get(out.extra);
            }
            // Copies every remaining byte, so NestedPacketCodec.decode sees the rest of the body,
            // not just one frame. Reading through slice leaves bb's own position unchanged.
            byte[] frameOneBuf = new byte[bb.remaining()];
            bb.slice().get(frameOneBuf);
            out.frameOne = NestedPacketCodec.decode(frameOneBuf);
            // Moving on by the decoded frame's encodedLength assumes each frame re-encodes to the
            // same number of bytes it was read from. This is what puts the next slice at the start
            // of frameTwo.
            bb.position(bb.position() + NestedPacketCodec.encodedLength(out.frameOne));
            byte[] frameTwoBuf = new byte[bb.remaining()];
            bb.slice().get(frameTwoBuf);
            out.frameTwo = NestedPacketCodec.decode(frameTwoBuf);
            bb.position(bb.position() + NestedPacketCodec.encodedLength(out.frameTwo));
            byte[] frameThreeBuf = new byte[bb.remaining()];
            bb.slice().get(frameThreeBuf);
            out.frameThree = NestedPacketCodec.decode(frameThreeBuf);
            bb.position(bb.position() + NestedPacketCodec.encodedLength(out.frameThree));
            // When nothing remains, this array is empty and frameFour is left as it was.
            byte[] frameFourBuf = new byte[bb.remaining()];
            bb.slice().get(frameFourBuf);
            if(bb.hasRemaining()) {
                out.frameFour = NestedPacketCodec.decode(frameFourBuf);
                bb.position(bb.position() + NestedPacketCodec.encodedLength(out.frameFour));
            }
        } catch (BufferUnderflowException e) {
        }
        // The result is the array index after the last complete read. An underflow at any step
        // leaves the earlier fields filled and the later ones at their previous values.
        offset = bb.position();
        return offset;
    }

    /**
     * Turns a negative length into BufferUnderflowException, so the catch in decodeInto stops
     * parsing instead of new byte[] raising NegativeArraySizeException.
     */
    private static int checkLength(int length) {
        if (length < 0) {
            throw new BufferUnderflowException();
        }
        return length;
    }

    public static final byte[] encode(MultiFramePacket in){
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(in));
        byte[] tmp;

        // header
        tmp = HeaderCodec.encode(in);
        if(tmp != null){
            bb.put(tmp);
        }

        // field
        bb.putShort(in.msgId);
        bb.put(in.flags);
        bb.put(in.option);
        bb.put(in.count);
        // A null or empty payload is written as count zero bytes so later fields keep their
        // places. A supplied payload must be exactly count bytes, because the buffer is sized from
        // count.
        if(in.payload == null || in.payload.length == 0){
            bb.put(new byte[in.count]);
        }else{
            bb.put(in.payload);
        }
        bb.put(in.mode);
        if(in.extra == null || in.extra.length == 0){
            bb.put(new byte[in.mode]);
        }else{
            bb.put(in.extra);
        }
        // A null frame is written as zeros the size of NestedPacketCodec.encodedLength(null), so
        // this relies on that call accepting null. frameTwo and frameThree follow the same rule.
        if(in.frameOne != null) {
            bb.put(NestedPacketCodec.encode(in.frameOne));
        } else {
            bb.put(new byte[NestedPacketCodec.encodedLength(in.frameOne)]);
        }
        if(in.frameTwo != null) {
            bb.put(NestedPacketCodec.encode(in.frameTwo));
        } else {
            bb.put(new byte[NestedPacketCodec.encodedLength(in.frameTwo)]);
        }
        if(in.frameThree != null) {
            bb.put(NestedPacketCodec.encode(in.frameThree));
        } else {
            bb.put(new byte[NestedPacketCodec.encodedLength(in.frameThree)]);
        }

        return bb.array();
    }

    /**
     * Adds 6 fixed body bytes, count and mode as the payload and extra lengths, and the three
     * frames' sizes. For example, header H, count 3, mode 0 and frames of 5, 6 and 7 bytes give H
     * + 6 + 3 + 0 + 18 = H + 27.
     */
    public static final int encodedLength(MultiFramePacket in) {
        int length = 0;
        // header
        length += HeaderCodec.encodedLength(in);

        // field
        length += 2; // msgId
        length += 1; // flags
        length += 1; // option
        length += 1; // count
        length += in.count; // payload
        length += 1; // mode
        length += in.mode; // extra
        length += NestedPacketCodec.encodedLength(in.frameOne); // frameOne
        length += NestedPacketCodec.encodedLength(in.frameTwo); // frameTwo
        length += NestedPacketCodec.encodedLength(in.frameThree); // frameThree

        return length;
    }
}
