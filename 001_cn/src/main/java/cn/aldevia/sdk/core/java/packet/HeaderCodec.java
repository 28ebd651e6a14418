package cn.aldevia.sdk.core.java.packet;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class HeaderCodec {

    /**
     * The header is two big-endian shorts, msgType then packetLength. On short input, the fields
     * read so far are kept, and the return value is 0, 2 or 4.
     */
    public static final int decodeInto(byte[] packetData, Header p) {
        ByteBuffer bb = ByteBuffer.wrap(packetData, 0, packetData.length - 0);
        try {
            p.msgType = bb.getShort();
            p.packetLength = bb.getShort();
        } catch (BufferUnderflowException e) {

        }
        return bb.position();
    }

    public static final byte[] encode(Header p) {
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(p));
        bb.putShort(p.msgType);
        bb.putShort(p.packetLength);
        return bb.array();
    }

    /**
     * Always 4 bytes: two shorts with no payload.
     */
    public static final int encodedLength(Header p) {
        int _size = 0;
        _size += 4;
        return _size;
    }
}
