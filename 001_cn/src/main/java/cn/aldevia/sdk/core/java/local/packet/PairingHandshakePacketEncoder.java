/*
 * Serialises a PairingHandshakePacket into one byte array. sizeOf computes the exact total from
 * the packet's length fields and flags plus the header's encoded length. encode allocates that
 * much and writes the header followed by the body. Both methods must follow the same field and
 * flag rules, or the buffer either overflows or ends in unwritten zeros.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.ByteBuffer;

public class PairingHandshakePacketEncoder {

    /**
     * Fields are written in the order PairingHandshakePacket describes. ByteBuffer is big-endian by
     * default, so the shorts and the int go out high byte first.
     */
    public static final byte[] encode(PairingHandshakePacket packet) {
        ByteBuffer buffer = ByteBuffer.allocate(sizeOf(packet));
        byte[] header = HeaderCodec.encode(packet);
        if (header != null) {
            buffer.put(header);
        }
        { //data
        buffer.putShort(packet.command);
        buffer.putInt(packet.messageId);

        buffer.putShort(packet.dataLength);

        // With no data bytes, dataLength zeros are written instead, so the body still matches the
        // length field already written.
        if (packet.data == null || packet.data.length == 0) {
            buffer.put(new byte[packet.dataLength]);
        } else {
            buffer.put(packet.data);
        }
        }

        //status
        buffer.put(packet.status);
        //payload_length
        buffer.putShort(packet.payloadLength);
        //payload
        if (packet.payload == null || packet.payload.length == 0) {
            buffer.put(new byte[packet.payloadLength]);
        } else {
            buffer.put(packet.payload);
        }
        //flags
        buffer.put(packet.flags);
        //key_length
        if (packet.hasKey()) {
            buffer.put(packet.keyLength);
        }
        //key
        if (packet.hasKey()) {
            if (packet.key == null || packet.key.length == 0) {
                buffer.put(new byte[packet.keyLength]);
            } else {
                buffer.put(packet.key);
            }
        }
        //iv_length
        if (packet.hasIv()) {
            buffer.putShort(packet.ivLength);
        }
        //iv
        if (packet.hasIv()) {
            if (packet.iv == null || packet.iv.length == 0) {
                // As with data, payload and key, a missing iv is replaced by zeros of the declared
                // length.
                buffer.put(new byte[packet.ivLength]);
            } else {
                buffer.put(packet.iv);
            }
        }


        // The backing array is returned whole, so its size is exactly sizeOf(packet).
        return buffer.array();
    }

    public static final int sizeOf(PairingHandshakePacket packet) {
        int size = 0;

        //key_length
        if (packet.hasKey()) {
            size += 1;
        }
        //key
        if (packet.hasKey()) {
            size += packet.keyLength;
        }
        //iv_length
        if (packet.hasIv()) {
            size += 2;
        }
        //iv
        if (packet.hasIv()) {
            size += packet.ivLength;
        }

        // These are the same fixed parts as in packetLength: command, messageId and dataLength
        // (8), status (1), payloadLength (2) and flags (1).
        size += 8 + packet.dataLength + 1 + 2 + packet.payloadLength + 1;
        return size + HeaderCodec.encodedLength(packet);
    }
}
