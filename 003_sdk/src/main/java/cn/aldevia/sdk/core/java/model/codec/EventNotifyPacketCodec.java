/*
 * Encodes and decodes event notifications. The layout is the 4-byte header, fromType (1), fromId
 * (4), msgType (2) and notifyFlags (1), then a payload whose size is not stored but derived from
 * packetLen. Truncated input is swallowed, and decodeInto returns the absolute position it
 * reached.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.cloud.EventNotifyPacket;
import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class EventNotifyPacketCodec {

    public static final EventNotifyPacket decode(byte[] bytes) {
        EventNotifyPacket msg = new EventNotifyPacket();
        decodeInto(bytes, msg);
        return msg;
    }

    public static final int decodeInto(byte[] bytes, EventNotifyPacket msg) {
        int pos = 0;
        pos = HeaderCodec.decodeInto(bytes, msg);

        ByteBuffer bb = ByteBuffer.wrap(bytes, pos, bytes.length - pos);
        try {
            msg.fromType = bb.get();
            msg.fromId = bb.getInt();
            msg.msgType = bb.getShort();
            msg.notifyFlags = bb.get();
            // The payload is whatever packetLen leaves after the 8 fixed bytes: packetLen 12 gives
            // 4 payload bytes. A packetLen under 8 stops decoding with payload unset.
            int payloadSize = msg.packetLen - 1 - 4 - 2 - 1;
            if (payloadSize < 0) {
                throw new BufferUnderflowException();
            }
            byte[] payload = new byte[payloadSize];
            if (payload.length > 0) {
                bb.get(payload);
            }
            msg.payload = payload;
        } catch (BufferUnderflowException e) {
            // ignore
        }

        return bb.position();
    }

    public static final byte[] encode(EventNotifyPacket msg) {
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(msg));
        byte[] headerBytes = HeaderCodec.encode(msg);
        if (headerBytes != null) {
            bb.put(headerBytes);
        }
        bb.put(msg.fromType);
        bb.putInt(msg.fromId);
        bb.putShort(msg.msgType);
        bb.put(msg.notifyFlags);
        if (msg.payload != null && msg.payload.length != 0) {
            bb.put(msg.payload);
        } else {
            // Null or empty payload becomes packetLen - 8 zero bytes, which keeps the buffer
            // filled to its allocated size.
            bb.put(new byte[msg.packetLen - 1 - 4 - 2 - 1]);
        }
        return bb.array();
    }

    public static final int encodedLength(EventNotifyPacket msg) {
        int _length = 0;

        // 8 = 1 + 4 + 2 + 1. With packetLen 12 the total is 8 + 4 + 4 = 16.
        _length += 8;
        _length += msg.packetLen - 1 - 4 - 2 - 1;
        _length += HeaderCodec.encodedLength(msg);
        return _length;
    }

}
