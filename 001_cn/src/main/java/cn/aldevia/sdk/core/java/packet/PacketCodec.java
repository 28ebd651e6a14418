/*
 * Converts Packet frames to and from bytes: one type byte, a big-endian length short, then that
 * many payload bytes.
 */
package cn.aldevia.sdk.core.java.packet;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PacketCodec {
    public static final Packet decode(byte[] packetData) {
        Packet p = new Packet();
        decodeInto(packetData, p);
        return p;
    }

    /**
     * Returns how many bytes were consumed. On short input the fields read so far are kept. If the
     * payload runs short, it stays a zero-filled array of the declared length and the result stops
     * at 3.
     */
    public static final int decodeInto(byte[] packetData, Packet p) {
        ByteBuffer bb = ByteBuffer.wrap(packetData, 0, packetData.length - 0);
        try {
            p.type = bb.get();
            p.length = bb.getShort();
            // Masking reads the length as unsigned, so 0x8000 gives 32768 bytes.
            p.payload = new byte[p.length & 0xFFFF];
            if (p.payload.length > 0) {
                bb.get(p.payload);
            }
        } catch (BufferUnderflowException e) {}
        return bb.position();
    }

    public static final byte[] encode(Packet p) {
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(p));
        bb.put(p.type);
        bb.putShort(p.length);
        if (p.payload != null && p.payload.length != 0) {
            bb.put(p.payload);
        } else {
            bb.put(new byte[p.length & 0xFFFF]);//p.length个byte 0x00
        }
        return bb.array();
    }

    public static final int encodedLength(Packet p) {
        int _size = 0;
        _size += 3 + (p.length & 0xFFFF);
        return _size;
    }
}
