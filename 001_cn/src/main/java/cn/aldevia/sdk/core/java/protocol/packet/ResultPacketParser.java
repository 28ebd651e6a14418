/*
 * Decodes a result response after the header as a big-endian sequence and one result byte, 3 bytes
 * in all. Too few bytes raise BufferUnderflowException to the caller. Otherwise parseInto returns
 * the absolute offset just past the result byte.
 */
package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ResultPacketParser {

    public static final ResultPacket parse(byte[] data) {
        ResultPacket packet = new ResultPacket();
        parseInto(data, packet);
        return packet;
    }

    public static final int parseInto(byte[] data, ResultPacket packet) {
        int index = 0;

        index = HeaderCodec.decodeInto(data, packet);
        ByteBuffer buffer = ByteBuffer.wrap(data, index, data.length - index);
        try {
            packet.sequence = buffer.getShort();
            packet.resultCode = buffer.get();
        } catch (BufferUnderflowException e) {
            throw e;
        }
        return buffer.position();
    }
}
