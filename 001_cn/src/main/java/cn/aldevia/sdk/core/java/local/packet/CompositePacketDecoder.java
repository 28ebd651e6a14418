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
     * Returns the absolute position in buf, header included. A truncated name or data leaves the
     * later fields unset.
     */
    public static final int decodeInto(byte[] buf, CompositePacket message) {
        int bufferOffset = 0;
        bufferOffset = HeaderCodec.decodeInto(buf, message);
        ByteBuffer buffer = ByteBuffer.wrap(buf, bufferOffset, buf.length - bufferOffset);
        try {
            message.sequence = buffer.getShort();

            message.version = buffer.get();

            message.type = buffer.get();

            message.nameLength = buffer.get();
            // The mask makes lengths of 128 to 255 positive. Without it they would become negative
            // array sizes.
            message.name = new byte[message.nameLength & 0xFF];
            if (message.name.length > 0) {
                buffer.get(message.name);
            }

            message.dataLength = buffer.get();
            message.data = new byte[message.dataLength & 0xFF];
            if (message.data.length > 0) {
                buffer.get(message.data);
            }

            byte[] temp;
            // Each element is decoded from a copy of all remaining bytes. slice() does not move
            // this buffer's position.
            temp = new byte[buffer.remaining()];
            buffer.slice().get(temp);
            message.firstElement = PacketCodec.decode(temp);
            // The position is advanced by the element's encoded length, so the next element starts
            // right after it.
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
