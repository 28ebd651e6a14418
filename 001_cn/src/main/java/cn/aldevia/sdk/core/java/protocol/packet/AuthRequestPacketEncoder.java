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
        buffer.putShort(packet.keyLength);
        if (packet.key != null && packet.key.length != 0) {
            buffer.put(packet.key);
        } else {
            buffer.put(new byte[packet.keyLength]);
        }
        buffer.putShort(packet.nonceLength);
        if (packet.nonce != null && packet.nonce.length != 0) {
            buffer.put(packet.nonce);
        } else {
            buffer.put(new byte[packet.nonceLength]);
        }
        if (packet.signature != null && packet.signature.length != 0) {
            buffer.put(packet.signature);
        } else {
            buffer.put(new byte[4]);
        }
        return buffer.array();
    }

    public static final int getEncodedLength(AuthRequestPacket packet) {
        int encodedLength = 0;
        // data
        encodedLength += 4 + packet.keyLength + 2 + packet.nonceLength + 4;

        encodedLength += HeaderCodec.encodedLength(packet);
        
        return encodedLength;
    }
}
