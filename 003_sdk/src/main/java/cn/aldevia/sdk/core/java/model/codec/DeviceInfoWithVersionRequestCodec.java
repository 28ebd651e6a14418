/*
 * Encodes and decodes a request whose body after the HeaderCodec header is a big-endian 2-byte
 * msgId followed by a 1-byte protocolVersion. encode takes its buffer size from encodedLength and
 * writes the header and both fields in the order decodeInto reads them.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.local.DeviceInfoWithVersionRequestPacket;
import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DeviceInfoWithVersionRequestCodec {
    public static final DeviceInfoWithVersionRequestPacket decode(byte[] in){
        DeviceInfoWithVersionRequestPacket out = new DeviceInfoWithVersionRequestPacket();
        decodeInto(in, out);
        return out;
    }

    /**
     * Returns the array index just past the last field read. A short body is caught here: with
     * exactly 2 body bytes, msgId is set and protocolVersion is left unchanged, and with fewer,
     * neither changes.
     */
    public static final int decodeInto(byte[] in, DeviceInfoWithVersionRequestPacket out){
        int offset = 0;
        ByteBuffer bb;
        offset += HeaderCodec.decodeInto(in, out);
        bb = ByteBuffer.wrap(in, offset, in.length - offset);
        try {
            out.msgId = bb.getShort();
            out.protocolVersion = bb.get();
        } catch (BufferUnderflowException e) {
        }
        offset = bb.position();
        return offset;
    }

    public static final byte[] encode(DeviceInfoWithVersionRequestPacket in){
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(in));
        byte[] tmp;

        // header
        tmp = HeaderCodec.encode(in);
        if(tmp != null){
            bb.put(tmp);
        }

        // field
        bb.putShort(in.msgId);
        bb.put(in.protocolVersion);

        return bb.array();
    }

    /**
     * Header length plus 3 body bytes, so a header of H bytes gives H + 3, the size encode
     * allocates.
     */
    public static final int encodedLength(DeviceInfoWithVersionRequestPacket in) {
        int length = 0;
        // header
        length += HeaderCodec.encodedLength(in);

        // field
        length += 2; // id
        length += 1; // version

        return length;
    }
}
