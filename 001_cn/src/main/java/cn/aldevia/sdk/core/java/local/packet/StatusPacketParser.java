/*
 * Decodes a status reply into a StatusPacket: HeaderCodec reads the header, then the body is read
 * big-endian from the rest of the same array. A truncated body makes the call fail instead of
 * being skipped.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class StatusPacketParser {

    public static final StatusPacket parse(byte[] buffer) {

        StatusPacket packet = new StatusPacket();
        parseInto(buffer, packet);
        return packet;
    }

    /**
     * On success the body is sequence 2, code 1, flags 1, timeout 2, pairingId 2, dataLength 2
     * and data. Otherwise it is only 3 bytes.
     */
    public static final int parseInto(byte[] buffer, StatusPacket packet) {
        int offset = 0;
        offset += HeaderCodec.decodeInto(buffer, packet);
        // Because wrap starts the position at offset, the returned position is an absolute index
        // into buffer, not a body length.
        ByteBuffer data = ByteBuffer.wrap(buffer, offset, buffer.length - offset);
        try {
            packet.sequence = data.getShort();
            packet.code = data.get();
            if(packet.isSuccess()){
                packet.flags = data.get();
            }
            if(packet.isSuccess()){
                packet.timeout = data.getShort();
            }
            if(packet.isSuccess()){
                packet.pairingId = data.getShort();
            }
            if(packet.isSuccess()){
                packet.dataLength = data.getShort();
            }

            if (packet.isSuccess()) {
                // The mask reads the length as unsigned, 0 to 65535.
                packet.data = new byte[packet.dataLength & 0xFFFF];
                if (packet.data.length > 0) {
                    // Example: dataLength 0xFFFF gives a 65535-byte array. If fewer bytes remain,
                    // this get throws before copying anything.
                    data.get(packet.data);

                }
            }
        } catch (BufferUnderflowException e) {
            // The underflow reaches the caller. The fields set before it stay set on the packet
            // that was passed in.
            throw e;
        }
        return data.position();
    }
}
