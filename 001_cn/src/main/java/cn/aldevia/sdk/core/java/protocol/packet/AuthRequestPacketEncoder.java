/*
 * Serializes an AuthRequestPacket into a big-endian byte array. The HeaderCodec header comes
 * first, then messageId, productIdLength, productId, macLength, mac and a ticket. The buffer is
 * sized by getEncodedLength before anything is written, so every field must fit inside that size.
 */
package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.ByteBuffer;

/**
 * 认证请求数据包编码器
 */
public class AuthRequestPacketEncoder {

    public static final byte[] encode(AuthRequestPacket packet) {
        ByteBuffer buffer = ByteBuffer.allocate(getEncodedLength(packet));

        byte[] headerBuf = HeaderCodec.encode(packet);
        
        if (headerBuf != null) {
            buffer.put(headerBuf);
        }
        
        buffer.putShort(packet.messageId);
        buffer.putShort(packet.productIdLength);
        // A null or empty productId is written as productIdLength zero bytes, so the declared
        // length still matches the bytes that follow it.
        if (packet.productId != null && packet.productId.length != 0) {
            buffer.put(packet.productId);
        } else {
            buffer.put(new byte[packet.productIdLength]);
        }
        buffer.putShort(packet.macLength);
        if (packet.mac != null && packet.mac.length != 0) {
            buffer.put(packet.mac);
        } else {
            buffer.put(new byte[packet.macLength]);
        }
        // A missing ticket becomes 4 zero bytes, the slot size that getEncodedLength counts. A
        // supplied ticket is copied at its own length.
        if (packet.ticket != null && packet.ticket.length != 0) {
            buffer.put(packet.ticket);
        } else {
            buffer.put(new byte[4]);
        }
        return buffer.array();
    }

    public static final int getEncodedLength(AuthRequestPacket packet) {
        int encodedLength = 0;
        // data
        encodedLength += 4 + packet.productIdLength + 2 + packet.macLength + 4;

        encodedLength += HeaderCodec.encodedLength(packet);
        
        return encodedLength;
    }
}
