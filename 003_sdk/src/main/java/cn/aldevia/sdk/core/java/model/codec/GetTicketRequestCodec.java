/*
 * Converts a GetTicketRequestPacket to and from bytes: a header handled by HeaderCodec, followed
 * by a four-byte timestamp, a two-byte msgId and a one-byte ticketType in ByteBuffer's default
 * big-endian order. encodedSize must account for exactly what encode writes.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;
import cn.aldevia.sdk.core.java.model.local.GetTicketRequestPacket;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class GetTicketRequestCodec {

    public static final GetTicketRequestPacket decode(byte[] bytes) {
        GetTicketRequestPacket bean = new GetTicketRequestPacket();
        decodeInto(bytes, bean);
        return bean;
    }

    public static final int decodeInto(byte[] bytes, GetTicketRequestPacket bean) {
        int position = 0;
        position = HeaderCodec.decodeInto(bytes, bean);
        // The buffer starts at the header's end but keeps absolute positions, so the returned
        // value is an index into bytes rather than a count of body bytes.
        ByteBuffer buffer = ByteBuffer.wrap(bytes, position, bytes.length - position);
        try {
            // Input too short for all seven body bytes stops at the first field that does not fit.
            // That field and the ones after it keep their prior values.
            bean.timestamp = buffer.getInt();
            bean.msgId = buffer.getShort();
            bean.ticketType = buffer.get();
        } catch (BufferUnderflowException e) {
        }
        return buffer.position();
    }

    public static final byte[] encode(GetTicketRequestPacket bean) {
        ByteBuffer buffer = ByteBuffer.allocate(encodedSize(bean));
        byte[] headerData = HeaderCodec.encode(bean);
        if (headerData != null) {
            buffer.put(headerData);
        }
        buffer.putInt(bean.timestamp);
        buffer.putShort(bean.msgId);
        buffer.put(bean.ticketType);
        return buffer.array();
    }

    public static final int encodedSize(GetTicketRequestPacket bean) {
        int size = 0;
        // 7 = 4 for timestamp + 2 for msgId + 1 for ticketType.
        size += 7;
        size += HeaderCodec.encodedLength(bean);
        return size;
    }
}
