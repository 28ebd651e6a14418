package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.local.MultiFramePacket;
import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;
import cn.aldevia.sdk.core.java.model.tlv.NestedPacketCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Body after header: id(2), two single bytes, firstDataLength(1), firstData, secondDataLength(1),
 * secondData, then nested frames. Three frames are always decoded, and a fourth only when bytes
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
            out.id = bb.getShort();
            out.firstByte = bb.get();
            out.secondByte = bb.get();
            out.firstDataLength = bb.get();
            // Length bytes are signed. 0x80 to 0xFF read as negative and stop decoding, so each
            // data field holds at most 127 bytes.
            out.firstData = new byte[checkLength(out.firstDataLength)];
            if(out.firstData.length > 0){
                bb.get(out.firstData);
            }
            out.secondDataLength = bb.get();
            out.secondData = new byte[checkLength(out.secondDataLength)];
            if(out.secondData.length > 0){
                bb.get(out.secondData);
            }
            // slice() starts at the current position, and copying from it leaves bb where it is.
            // Each frame is therefore decoded from its own copy, and bb is then moved on by hand.
            byte[] frameOneBuf = new byte[bb.remaining()];
            bb.slice().get(frameOneBuf);
            out.firstFrame = NestedPacketCodec.decode(frameOneBuf);
            // The advance uses the frame's re-encoded length, not the bytes consumed, so the next
            // frame's start depends on encodedLength agreeing with decode. A position past the
            // limit throws IllegalArgumentException, which the catch below does not handle.
            bb.position(bb.position() + NestedPacketCodec.encodedLength(out.firstFrame));
            byte[] frameTwoBuf = new byte[bb.remaining()];
            bb.slice().get(frameTwoBuf);
            out.secondFrame = NestedPacketCodec.decode(frameTwoBuf);
            bb.position(bb.position() + NestedPacketCodec.encodedLength(out.secondFrame));
            byte[] frameThreeBuf = new byte[bb.remaining()];
            bb.slice().get(frameThreeBuf);
            out.thirdFrame = NestedPacketCodec.decode(frameThreeBuf);
            bb.position(bb.position() + NestedPacketCodec.encodedLength(out.thirdFrame));
            // When nothing remains, this array is empty and fourthFrame is left as it was.
            byte[] frameFourBuf = new byte[bb.remaining()];
            bb.slice().get(frameFourBuf);
            if(bb.hasRemaining()) {
                out.fourthFrame = NestedPacketCodec.decode(frameFourBuf);
                bb.position(bb.position() + NestedPacketCodec.encodedLength(out.fourthFrame));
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

    public static final byte[] encode(MultiFramePacket in){
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(in));
        byte[] tmp;

        // header
        tmp = HeaderCodec.encode(in);
        if(tmp != null){
            bb.put(tmp);
        }

        // field
        bb.putShort(in.id);
        bb.put(in.firstByte);
        bb.put(in.secondByte);
        bb.put(in.firstDataLength);
        // Null or empty data is sent as zeros of the declared length. A supplied array must match
        // that length, because the buffer is sized from the length byte.
        if(in.firstData == null || in.firstData.length == 0){
            bb.put(new byte[in.firstDataLength]);
        }else{
            bb.put(in.firstData);
        }
        bb.put(in.secondDataLength);
        if(in.secondData == null || in.secondData.length == 0){
            bb.put(new byte[in.secondDataLength]);
        }else{
            bb.put(in.secondData);
        }
        // Only three frames are written, matching encodedLength. A null frame becomes zero bytes
        // of whatever length NestedPacketCodec.encodedLength gives for null.
        if(in.firstFrame != null) {
            bb.put(NestedPacketCodec.encode(in.firstFrame));
        } else {
            bb.put(new byte[NestedPacketCodec.encodedLength(in.firstFrame)]);
        }
        if(in.secondFrame != null) {
            bb.put(NestedPacketCodec.encode(in.secondFrame));
        } else {
            bb.put(new byte[NestedPacketCodec.encodedLength(in.secondFrame)]);
        }
        if(in.thirdFrame != null) {
            bb.put(NestedPacketCodec.encode(in.thirdFrame));
        } else {
            bb.put(new byte[NestedPacketCodec.encodedLength(in.thirdFrame)]);
        }

        return bb.array();
    }

    public static final int encodedLength(MultiFramePacket in) {
        int length = 0;
        // header
        length += HeaderCodec.encodedLength(in);

        // field
        length += 2; // id
        length += 1; // firstByte
        length += 1; // secondByte
        length += 1; // firstDataLength
        length += in.firstDataLength; // firstData
        length += 1; // secondDataLength
        length += in.secondDataLength; // secondData
        length += NestedPacketCodec.encodedLength(in.firstFrame); // firstFrame
        length += NestedPacketCodec.encodedLength(in.secondFrame); // secondFrame
        length += NestedPacketCodec.encodedLength(in.thirdFrame); // thirdFrame

        return length;
    }
}
