/*
 * Serialises a DataPacket into one array sized by computeSize: the header bytes, the fixed fields
 * in big-endian order, the data and then the encoded element.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.HeaderCodec;
import cn.aldevia.sdk.core.java.packet.PacketCodec;

import java.nio.ByteBuffer;

public class DataPacketEncoder {
    public static final byte[] encode(DataPacket message) {
        ByteBuffer buffer = ByteBuffer.allocate(computeSize(message));
        byte[] headerBytes = HeaderCodec.encode(message);
        if (headerBytes != null) {
            buffer.put(headerBytes);
        }
        buffer.putShort(message.kind);
        buffer.putShort(message.flags);
        buffer.putInt(message.deviceId);
        buffer.putShort(message.dataLength);

        if (message.data != null && message.data.length != 0) {
            buffer.put(message.data);
        } else {
            // With no data array, zero bytes fill the dataLength slot, so the written size still
            // matches computeSize.
            buffer.put(new byte[message.dataLength]);
        }

        if (message.element != null) {
            buffer.put(PacketCodec.encode(message.element));
        } else {
            // A null element still writes as many zeros as PacketCodec.encodedLength reports for
            // it, which is the same amount computeSize reserved.
            buffer.put(new byte[PacketCodec.encodedLength(message.element)]);
        }

        return buffer.array();
    }

    public static final int computeSize(DataPacket message) {
        int encodedLength = 0;
        // kind, flags, deviceId and dataLength take 2 + 2 + 4 + 2 bytes.
        encodedLength += (2 + 2 + 4 + 2);
        encodedLength += message.dataLength;
        encodedLength += PacketCodec.encodedLength(message.element);
        encodedLength += HeaderCodec.encodedLength(message);

        return encodedLength;
    }
}
