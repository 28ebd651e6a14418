/*
 * Decodes a login response after its header as a big-endian messageId, a status byte and a fixed
 * 4-byte token. Unlike the event parsers, it rethrows BufferUnderflowException, so truncated input
 * reaches the caller. On success parseInto returns the absolute offset just past the token.
 */
package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * 登录数据包解析器
 */
public class LoginPacketParser {

    public static final LoginPacket parse(byte[] data) {
        LoginPacket packet = new LoginPacket();
        parseInto(data, packet);
        return packet;
    }

    public static final int parseInto(byte[] data, LoginPacket packet) {
        int index = 0;

        index = HeaderCodec.decodeInto(data, packet);
        ByteBuffer buffer = ByteBuffer.wrap(data, index, data.length - index);
        try {
            packet.messageId = buffer.getShort();
            packet.status = buffer.get();
            // The token length is fixed at 4, and packetLength is never consulted.
            packet.token = new byte[4];
            if (packet.token.length > 0) {
                buffer.get(packet.token);
            }
        } catch (BufferUnderflowException e) {
            throw e;
        }
        return buffer.position();
    }
}
