/*
 * Reads and writes the 4-byte frame header used by the packet codecs: big-endian packetType, then
 * packetLen. Those codecs call decodeInto first and continue from the position it returns, which
 * is 4 for complete input.
 */
package cn.aldevia.sdk.core.java.model.tlv;

import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class HeaderCodec {

    public static final TLVHeaderPacket decode(byte[] bytes) {
        TLVHeaderPacket msg = new TLVHeaderPacket();
        decodeInto(bytes, msg);
        return msg;
    }

    public static final int decodeInto(byte[] bytes, TLVHeaderPacket msg) {
        int pos = 0;
        ByteBuffer bb = ByteBuffer.wrap(bytes, pos, bytes.length - pos);
        try {
            msg.packetType = bb.getShort();
            // With fewer than 4 bytes, the failed read is skipped and the returned position shows
            // how much was read, 0 or 2.
            msg.packetLen = bb.getShort();
        } catch (BufferUnderflowException e) {
            // ignore
        }

        return bb.position();
    }

    public static final byte[] encode(TLVHeaderPacket msg) {
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(msg));
        bb.putShort(msg.packetType);
        bb.putShort(msg.packetLen);
        return bb.array();
    }

    public static final int encodedLength(TLVHeaderPacket msg) {
        int _length = 0;

        _length += 4;
        return _length;
    }

}
