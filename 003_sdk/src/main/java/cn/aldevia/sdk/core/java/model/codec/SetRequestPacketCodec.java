/*
 * Encodes and decodes set requests. The layout is the 4-byte header, msgId (2) and flags (1), a
 * 2-byte nameLen when flags bit 7 is set, and nameLen name bytes. A payload sized from packetLen
 * follows. decodeInto swallows short input and returns the absolute position reached. encode
 * allocates with encodedLength and writes the fields in the same order.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.cloud.SetRequestPacket;
import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class SetRequestPacketCodec {

    public static final SetRequestPacket decode(byte[] bytes) {
        SetRequestPacket msg = new SetRequestPacket();
        decodeInto(bytes, msg);
        return msg;
    }

    public static final int decodeInto(byte[] bytes, SetRequestPacket msg) {
        int pos = 0;
        pos = HeaderCodec.decodeInto(bytes, msg);

        ByteBuffer bb = ByteBuffer.wrap(bytes, pos, bytes.length - pos);
        try {
            msg.msgId = bb.getShort();
            msg.flags = bb.get();
            // bit 7 of flags marks a length-prefixed name
            if ((msg.flags & 0x80) != 0) {
                msg.nameLen = bb.getShort();
            }
            // If bit 7 is clear, nameLen is not read and keeps whatever value msg already holds.
            if (msg.nameLen > 0) {
                msg.name = new byte[msg.nameLen];
                if (msg.name.length > 0) {
                    bb.get(msg.name);
                }
            }
            // The payload is the rest of packetLen, and the 2 prefix bytes are subtracted when
            // nameLen is positive. For example, packetLen 15, flags 0x80 and nameLen 4 give 15 - 2
            // - 1 - 4 - 2 = 6.
            int payloadSize = msg.packetLen - 2 - 1 - msg.nameLen - (msg.nameLen > 0 ? 2 : 0);
            if (payloadSize < 0) {
                throw new BufferUnderflowException();
            }
            msg.payload = new byte[payloadSize];
            if (msg.payload.length > 0) {
                bb.get(msg.payload);
            }
        } catch (BufferUnderflowException e) {
            // ignore
        }

        return bb.position();
    }

    public static final byte[] encode(SetRequestPacket msg) {
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(msg));
        byte[] headerBytes = HeaderCodec.encode(msg);
        if (headerBytes != null) {
            bb.put(headerBytes);
        }
        bb.putShort(msg.msgId);
        bb.put(msg.flags);
        if ((msg.flags & 0x80) != 0) {
            bb.putShort(msg.nameLen);
        }
        if (msg.nameLen > 0) {
            if (msg.name != null && msg.name.length != 0) {
                bb.put(msg.name);
            } else {
                bb.put(new byte[msg.nameLen]);
            }
        }
        // Null or empty payload becomes zero bytes of the same derived size.
        if (msg.payload != null && msg.payload.length != 0) {
            bb.put(msg.payload);
        } else {
            bb.put(new byte[msg.packetLen - 2 - 1 - msg.nameLen - (msg.nameLen > 0 ? 2 : 0)]);
        }
        return bb.array();
    }

    /**
     * For the example above, 2 + 4 + 3 + 6 + 4 = 19, which is the header plus packetLen 15.
     */
    public static final int encodedLength(SetRequestPacket msg) {
        int _length = 0;

        if ((msg.flags & 0x80) != 0) {
            _length += 2;
        }
        if (msg.nameLen > 0) {
            _length += msg.nameLen;
        }
        _length += 3;
        _length += msg.packetLen - 2 - 1 - msg.nameLen - (msg.nameLen > 0 ? 2 : 0);
        _length += HeaderCodec.encodedLength(msg);
        return _length;
    }

}
