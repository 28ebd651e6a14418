/*
 * Decodes and encodes a BitFlagsPacket. The TLV header comes first, then a 4-byte timestamp and a
 * flags byte. Bit 7 adds a 2-byte length that sizes payloadA, bit 3 adds an 8-byte time value, and
 * bit 6 adds payloadB, which fills the rest of packetLen. encodedDataLength sizes the buffer for
 * encodeData, so its flag checks must mirror encodeData step for step.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;
import cn.aldevia.sdk.core.java.model.local.BitFlagsPacket;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ExtendedDataCodec {

    public static final BitFlagsPacket decodeData(byte[] value) {
        BitFlagsPacket packet = new BitFlagsPacket();
        decodeDataInto(value, packet);
        return packet;
    }

    /**
     * Returns the index just past the last byte read, header included. On truncated input it
     * returns the index where reading stopped.
     */
    public static final int decodeDataInto(byte[] value, BitFlagsPacket packet) {
        int len = HeaderCodec.decodeInto(value, packet);
        // wrap sets the start position to len, so the final position() is an absolute index into
        // value.
        ByteBuffer buffer = ByteBuffer.wrap(value, len, value.length - len);
        try {
            packet.timestamp = buffer.getInt();
            packet.flags = buffer.get();
            if (packet.isBit7Set()) {
                packet.length = buffer.getShort();
            }
            // The length field is read only when bit 7 is set. Otherwise length keeps whatever
            // value the packet already holds.
            if (packet.length > 0) {
                packet.payloadA = allocateFromBuffer(buffer, packet.length);
                if (packet.payloadA.length > 0) {
                    buffer.get(packet.payloadA);
                }
            }
            if (packet.isBit3Set()) {
                packet.timeValue = buffer.getLong();
            }
            if (packet.isBit6Set()) {
                // payloadB takes what remains of packetLen after the timestamp (4), the flags (1),
                // payloadA, the optional length (2) and the optional time value (8). For packetLen
                // 30 with bits 7 and 3 set and length 5: 30-4-1-5-2-8 = 10 bytes.
                packet.payloadB = allocateFromBuffer(buffer, packet.packetLen - 4 - 1 - packet.length - (packet.isBit7Set() ? 2 : 0) - (packet.isBit3Set() ? 8 : 0));
                if (packet.payloadB.length > 0) {
                    buffer.get(packet.payloadB);
                }
            }
        } catch (BufferUnderflowException e) {
            // truncated input: keep the fields read so far
        }
        return buffer.position();
    }

    /**
     * Throws BufferUnderflowException for a negative size or one larger than the bytes left. The
     * catch then ends the decode instead of raising NegativeArraySizeException or allocating a
     * large array.
     */
    private static byte[] allocateFromBuffer(ByteBuffer buffer, int size) {
        if (size < 0 || size > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        return new byte[size];
    }

    /**
     * array() returns the whole backing array, so its size is exactly what encodedDataLength
     * computed.
     */
    public static final byte[] encodeData(BitFlagsPacket packet) {
        ByteBuffer buffer = ByteBuffer.allocate(encodedDataLength(packet));
        byte[] headerBuffer = HeaderCodec.encode(packet);
        if (headerBuffer != null) {
            buffer.put(headerBuffer);
        }
        buffer.putInt(packet.timestamp);
        buffer.put(packet.flags);
        if (packet.isBit7Set()) {
            buffer.putShort(packet.length);
        }
        if (packet.length > 0) {
            // Writes length zero bytes when payloadA is missing. A supplied payloadA must be
            // exactly length bytes to fit the precomputed size.
            if (packet.payloadA == null || packet.payloadA.length == 0) {
                byte[] payloadA = new byte[packet.length];
                buffer.put(payloadA);
            } else {
                buffer.put(packet.payloadA);
            }
        }
        if (packet.isBit3Set()) {
            buffer.putLong(packet.timeValue);
        }
        if (packet.isBit6Set()) {
            // Writes a zero-filled payloadB of the size derived from packetLen when none is
            // supplied.
            if (packet.payloadB == null || packet.payloadB.length == 0) {
                byte[] payloadB = new byte[packet.packetLen - 4 - 1 - packet.length - (packet.isBit7Set() ? 2 : 0) - (packet.isBit3Set() ? 8 : 0)];
                buffer.put(payloadB);
            } else {
                buffer.put(packet.payloadB);
            }
        }
        return buffer.array();
    }

    public static final int encodedDataLength(BitFlagsPacket packet) {
        int len = 0;
        // 4 bytes of timestamp plus 1 byte of flags.
        len += 5;
        if (packet.isBit7Set()) {
            len += 2;
        }
        if (packet.length > 0) {
            len += packet.length;
        }
        if (packet.isBit3Set()) {
            len += 8;
        }
        if (packet.isBit6Set()) {
            // With bit 6 set and a non-negative length, the body terms cancel, so the body length
            // equals packetLen.
            len += packet.packetLen - 4 - 1 - packet.length - (packet.isBit7Set() ? 2 : 0) - (packet.isBit3Set() ? 8 : 0);
        }
        len += HeaderCodec.encodedLength(packet);
        return len;
    }

}
