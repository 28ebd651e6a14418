/*
 * Packs a packet made of the HeaderCodec header and one flags byte. decodeInto fills the header
 * first and reads flags from the byte right after it. encode writes the same two parts into a
 * buffer sized by encodedLength.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.local.FlagPacket;
import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class SingleBytePacketCodec {
    public static final FlagPacket decode(byte[] in){
        FlagPacket out = new FlagPacket();
        decodeInto(in, out);
        return out;
    }

    /**
     * Returns the array index after flags. If no byte follows the header, the underflow is
     * swallowed, flags keeps its earlier value, and the header end is returned.
     */
    public static final int decodeInto(byte[] in, FlagPacket out){
        int offset = 0;
        ByteBuffer bb;
        offset += HeaderCodec.decodeInto(in, out);
        bb = ByteBuffer.wrap(in, offset, in.length - offset);
        try {
            out.flags = bb.get();
        } catch (BufferUnderflowException e) {
        }
        offset = bb.position();
        return offset;
    }

    public static final byte[] encode(FlagPacket in){
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(in));
        byte[] tmp;

        // header
        tmp = HeaderCodec.encode(in);
        if(tmp != null){
            bb.put(tmp);
        }

        // field
        bb.put(in.flags);

        return bb.array();
    }

    public static final int encodedLength(FlagPacket in) {
        int length = 0;
        // header
        length += HeaderCodec.encodedLength(in);

        // field
        length += 1; // flag

        return length;
    }
}
