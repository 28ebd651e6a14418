/*
 * Reads the Header through HeaderCodec.decodeInto, then reads the body from the offset it returns:
 * requestId, code, and, only on code 0x00, an 8-byte token, dataLength and the data bytes.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ResponsePacketParser {

    public static final ResponsePacket parse(byte[] buffer) {
        ResponsePacket packet = new ResponsePacket();
        parseInto(buffer, packet);
        return packet;
    }

    public static final int parseInto(byte[] buffer, ResponsePacket packet) {
        int offset = 0;
        offset += HeaderCodec.decodeInto(buffer, packet);
        ByteBuffer data = ByteBuffer.wrap(buffer, offset, buffer.length - offset);
        try {
            packet.requestId = data.getShort();

            packet.code = data.get();
            if (packet.isSuccess()) {
                packet.token = new byte[8];
                if (packet.token.length > 0) {
                    data.get(packet.token);
                }
            }
            if (packet.isSuccess()) {
                packet.dataLength = data.getShort();
            }
            if (packet.isSuccess()) {
                // Masking reads the length as unsigned, so 0xFFFF gives 65535 bytes, not -1.
                packet.data = new byte[packet.dataLength & 0xFFFF];
                if (packet.data.length > 0) {
                    data.get(packet.data);
                }
            }
        } catch (BufferUnderflowException ignore) {
            // ignore followed data
        }
        // Input that ends early stops the reading, and the later fields keep their defaults. The
        // position is an index into the whole array, so after a 6-byte header a failure reply
        // returns 9.
        return data.position();
    }
}
