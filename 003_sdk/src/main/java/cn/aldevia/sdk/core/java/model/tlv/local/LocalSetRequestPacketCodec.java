/*
 * Decodes and encodes a local SetRequestPacket. The TLV header comes first, then timestamp, msgId
 * and flags. Flag bit 0x80 adds a 2-byte nameLen, nameLen bytes of name follow, and the payload
 * fills the rest of packetLen. encodedPacketLength sizes the buffer for encodePacket, and both
 * follow the same field order as the decoder.
 */
package cn.aldevia.sdk.core.java.model.tlv.local;

import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;
import cn.aldevia.sdk.core.java.model.local.SetRequestPacket;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class LocalSetRequestPacketCodec {

    public static final SetRequestPacket decodePacket(byte[] value) {
        SetRequestPacket packet = new SetRequestPacket();
        decodePacketInto(value, packet);
        return packet;
    }

    /**
     * Returns the absolute index after the last byte read, counting the header. On truncated
     * input, fields read before the stop keep their values.
     */
    public static final int decodePacketInto(byte[] value, SetRequestPacket packet) {
        int len = HeaderCodec.decodeInto(value, packet);
        ByteBuffer buffer = ByteBuffer.wrap(value, len, value.length - len);
        try {
            packet.timestamp = buffer.getInt();
            packet.msgId = buffer.getShort();
            packet.flags = buffer.get();
            // nameLen is read only when bit 7 (0x80) is set. Otherwise it keeps the packet's
            // existing value.
            if ((packet.flags & 0x80) != 0) {
                packet.nameLen = buffer.getShort();
            }
            if (packet.nameLen > 0) {
                packet.name = allocateFromBuffer(buffer, packet.nameLen);
                if (packet.name.length > 0) {
                    buffer.get(packet.name);
                }
            }
            // The payload gets packetLen minus timestamp (4), msgId (2), flags (1), the name and
            // the optional nameLen (2). For packetLen 20, bit 7 set and nameLen 5: 20-7-5-2 = 6
            // bytes.
            packet.payload = allocateFromBuffer(buffer, packet.packetLen - 4 - 2 - 1 - packet.nameLen - ((packet.flags & 0x80) != 0 ? 2 : 0));
            if (packet.payload.length > 0) {
                buffer.get(packet.payload);
            }
        } catch (BufferUnderflowException e) {
            // truncated input: keep the fields read so far
        }
        return buffer.position();
    }

    /**
     * Turns a negative or oversized size into BufferUnderflowException, which the decode catch
     * treats as truncation.
     */
    private static byte[] allocateFromBuffer(ByteBuffer buffer, int size) {
        if (size < 0 || size > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        return new byte[size];
    }

    public static final byte[] encodePacket(SetRequestPacket packet) {
        ByteBuffer buffer = ByteBuffer.allocate(encodedPacketLength(packet));
        byte[] headerBuffer = HeaderCodec.encode(packet);
        if (headerBuffer != null) {
            buffer.put(headerBuffer);
        }
        buffer.putInt(packet.timestamp);
        buffer.putShort(packet.msgId);
        buffer.put(packet.flags);
        if ((packet.flags & 0x80) != 0) {
            buffer.putShort(packet.nameLen);
        }
        if (packet.nameLen > 0) {
            // A missing name is written as nameLen zero bytes. A supplied name must be exactly
            // nameLen bytes to fit the buffer.
            if (packet.name == null || packet.name.length == 0) {
                byte[] name = new byte[packet.nameLen];
                buffer.put(name);
            } else {
                buffer.put(packet.name);
            }
        }
        // The payload is always written: zero-filled to the derived size when absent, otherwise as
        // supplied.
        if (packet.payload == null || packet.payload.length == 0) {
            byte[] payload = new byte[packet.packetLen - 4 - 2 - 1 - packet.nameLen - ((packet.flags & 0x80) != 0 ? 2 : 0)];
            buffer.put(payload);
        } else {
            buffer.put(packet.payload);
        }
        return buffer.array();
    }

    public static final int encodedPacketLength(SetRequestPacket packet) {
        int len = 0;
        len += 7;
        if ((packet.flags & 0x80) != 0) {
            len += 2;
        }
        if (packet.nameLen > 0) {
            len += packet.nameLen;
        }
        // When nameLen > 0, the terms above cancel and the body length comes to packetLen. For
        // example, 7+2+5+(20-7-5-2) = 20.
        len += packet.packetLen - 4 - 2 - 1 - packet.nameLen - ((packet.flags & 0x80) != 0 ? 2 : 0);
        //header encode len
        len += HeaderCodec.encodedLength(packet);
        return len;
    }

}
