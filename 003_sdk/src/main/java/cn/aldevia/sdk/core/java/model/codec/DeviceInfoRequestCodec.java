/*
 * Converts a request packet to and from bytes: a HeaderCodec header followed by a single
 * big-endian 2-byte msgId. decodeInto reads the header and then the field after it. encode sizes
 * its buffer with encodedLength before writing the header and the field, so those two methods must
 * agree on the layout.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.local.DeviceInfoRequestPacket;
import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DeviceInfoRequestCodec {
    public static final DeviceInfoRequestPacket decode(byte[] in){
        DeviceInfoRequestPacket out = new DeviceInfoRequestPacket();
        decodeInto(in, out);
        return out;
    }

    /**
     * Returns bb's position after msgId. Because the wrapped buffer shares the array, that
     * position is an index into in counted from its start. If fewer than 2 bytes follow the
     * header, the underflow is swallowed, msgId keeps its earlier value, and the header end is
     * returned.
     */
    public static final int decodeInto(byte[] in, DeviceInfoRequestPacket out){
        int offset = 0;
        ByteBuffer bb;
        offset += HeaderCodec.decodeInto(in, out);
        bb = ByteBuffer.wrap(in, offset, in.length - offset);
        try {
            out.msgId = bb.getShort();
        } catch (BufferUnderflowException e) {
        }
        offset = bb.position();
        return offset;
    }

    public static final byte[] encode(DeviceInfoRequestPacket in){
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(in));
        byte[] tmp;

        // header
        tmp = HeaderCodec.encode(in);
        if(tmp != null){
            bb.put(tmp);
        }

        // field
        bb.putShort(in.msgId);

        return bb.array();
    }

    public static final int encodedLength(DeviceInfoRequestPacket in) {
        int length = 0;
        // header
        length += HeaderCodec.encodedLength(in);

        // field
        length += 2; // id

        return length;
    }
}
