/*
 * Encodes and decodes state packets: the 4-byte header, then stateType (2) and an explicit
 * payloadLen (2), then that many payload bytes. Unlike the codecs that size a payload from
 * packetLen, here payloadLen alone sets the size. Short input is swallowed, and the absolute
 * position reached is returned.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.cloud.StatePacket;
import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class StatePacketCodec {

    public static final StatePacket decode(byte[] bytes) {
        StatePacket msg = new StatePacket();
        decodeInto(bytes, msg);
        return msg;
    }

    public static final int decodeInto(byte[] bytes, StatePacket msg) {
        int pos = 0;
        pos = HeaderCodec.decodeInto(bytes, msg);

        ByteBuffer bb = ByteBuffer.wrap(bytes, pos, bytes.length - pos);
        try {
            msg.stateType = bb.getShort();
            msg.payloadLen = bb.getShort();
            // payloadLen is a signed short, so values of 0x8000 and above read as negative and end
            // decoding with payload unset.
            if (msg.payloadLen < 0) {
                throw new BufferUnderflowException();
            }
            msg.payload = new byte[msg.payloadLen];
            if (msg.payload.length > 0) {
                bb.get(msg.payload);
            }
        } catch (BufferUnderflowException e) {
            // ignore
        }

        return bb.position();
    }

    public static final byte[] encode(StatePacket msg) {
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(msg));
        byte[] headerBytes = HeaderCodec.encode(msg);
        if (headerBytes != null) {
            bb.put(headerBytes);
        }
        bb.putShort(msg.stateType);
        bb.putShort(msg.payloadLen);
        if (msg.payload != null && msg.payload.length != 0) {
            bb.put(msg.payload);
        } else {
            // payload must be payloadLen bytes. Null or empty payload is written as payloadLen
            // zeros.
            bb.put(new byte[msg.payloadLen]);
        }
        return bb.array();
    }

    public static final int encodedLength(StatePacket msg) {
        int _length = 0;

        // 4 = stateType 2 + payloadLen 2. For example, payloadLen 10 gives 4 + 10 + 4 = 18 bytes.
        _length += 4;
        _length += msg.payloadLen;
        _length += HeaderCodec.encodedLength(msg);
        return _length;
    }

}
