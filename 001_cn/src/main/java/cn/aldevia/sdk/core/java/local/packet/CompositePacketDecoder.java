/*
 * Decodes a header plus a composite body: a big-endian sequence, two single bytes, two
 * length-prefixed byte arrays and then three nested packets read back to back. PacketCodec decodes
 * each nested packet from a copy of all remaining bytes. The cursor then moves by that packet's
 * encoded length, so the next one starts right after it.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;
import cn.aldevia.sdk.core.java.packet.PacketCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class CompositePacketDecoder {
    public static final CompositePacket decode(byte[] buf) {
        CompositePacket message = new CompositePacket();
        decodeInto(buf, message);
        return message;
    }

    /**
     * Returns the absolute position in buf, header included. A truncated mac or productId leaves
     * the later fields unset.
     */
    public static final int decodeInto(byte[] buf, CompositePacket message) {
        int bufferOffset = 0;
        bufferOffset = HeaderCodec.decodeInto(buf, message);
        ByteBuffer buffer = ByteBuffer.wrap(buf, bufferOffset, buf.length - bufferOffset);
        try {
            message.sequence = buffer.getShort();

            message.bound = buffer.get();

            message.protocolVersion = buffer.get();

            message.macLength = buffer.get();
            // Masking with 0xFF reads the length as unsigned, so a length byte of 0xC8 gives a
            // 200-byte mac rather than a negative size.
            message.mac = new byte[message.macLength & 0xFF];
            if (message.mac.length > 0) {
                buffer.get(message.mac);
            }

            message.productIdLength = buffer.get();
            message.productId = new byte[message.productIdLength & 0xFF];
            if (message.productId.length > 0) {
                buffer.get(message.productId);
            }

            byte[] temp;
            // slice() starts at the current position, so temp holds every byte not yet consumed,
            // and PacketCodec works out how many of them belong to this element.
            temp = new byte[buffer.remaining()];
            buffer.slice().get(temp);
            message.firstElement = PacketCodec.decode(temp);
            buffer.position(buffer.position() + PacketCodec.encodedLength(message.firstElement));

            temp = new byte[buffer.remaining()];
            buffer.slice().get(temp);
            message.secondElement = PacketCodec.decode(temp);
            buffer.position(buffer.position() + PacketCodec.encodedLength(message.secondElement));

            temp = new byte[buffer.remaining()];
            buffer.slice().get(temp);
            message.thirdElement = PacketCodec.decode(temp);
            buffer.position(buffer.position() + PacketCodec.encodedLength(message.thirdElement));
        } catch (BufferUnderflowException e) {
            //肯定发生了越界异常
        }
        return buffer.position();
    }
}
