/*
 * Encodes and decodes a single nested TLV frame with no outer header: a 1-byte type, a 2-byte
 * big-endian length and that many value bytes. The encoded size matches
 * TLVFramePacket.getLength().
 */
package cn.aldevia.sdk.core.java.model.tlv;

import cn.aldevia.sdk.core.java.model.TLVFramePacket;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class NestedPacketCodec {

    public static final TLVFramePacket decode(byte[] bytes) {
        TLVFramePacket msg = new TLVFramePacket();
        decodeInto(bytes, msg);
        return msg;
    }

    public static final int decodeInto(byte[] bytes, TLVFramePacket msg) {
        int pos = 0;
        ByteBuffer bb = ByteBuffer.wrap(bytes, pos, bytes.length - pos);
        try {
            msg.packetType = bb.get();
            msg.packetLen = bb.getShort();
            // Lengths of 0x8000 or more read as negative and end decoding with packetValue unset.
            // A value shorter than packetLen ends decoding too, because bb.get reads all or
            // nothing.
            if (msg.packetLen < 0) {
                throw new BufferUnderflowException();
            }
            msg.packetValue = new byte[msg.packetLen];
            if (msg.packetValue.length > 0) {
                bb.get(msg.packetValue);
            }
        } catch (BufferUnderflowException e) {
            // ignore
        }

        return bb.position();
    }

    public static final byte[] encode(TLVFramePacket msg) {
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(msg));
        bb.put(msg.packetType);
        bb.putShort(msg.packetLen);
        if (msg.packetValue != null && msg.packetValue.length != 0) {
            bb.put(msg.packetValue);
        } else {
            // Null or empty value becomes packetLen zero bytes.
            bb.put(new byte[msg.packetLen]);
        }
        return bb.array();
    }

    public static final int encodedLength(TLVFramePacket msg) {
        int _length = 0;

        _length += 3;
        _length += msg.packetLen;
        return _length;
    }

}
