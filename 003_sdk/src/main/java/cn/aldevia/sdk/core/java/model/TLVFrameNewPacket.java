/*
 * Type-length frame that carries an arbitrary byte array as its value; the length field follows
 * the array size.
 */
package cn.aldevia.sdk.core.java.model;

import cn.aldevia.sdk.common.ByteUtil;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class TLVFrameNewPacket extends TLVFrameHeaderNewPacket<TLVFrameNewPacket> {
    public byte[] packetValue;

    @Override
    protected byte initFrameType() {
        //不限type
        return 0;
    }

    @Override
    public int getPayloadLength() {
        return ByteUtil.getBytesLength(packetValue);
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        // The header must go first so the value follows the three header bytes.
        super.packet(buffer);
        ByteUtil.putBytes(buffer, packetValue);
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        // Reads exactly the number of bytes the header's length field declared.
        packetValue = ByteUtil.getBytes(buffer, packetLen);
    }

    public TLVFrameNewPacket setPayload(byte[] payload) {
        this.packetValue = payload;
        // Keeps packetLen in step with the new payload before packing; packet recomputes it from
        // the array anyway.
        packetLen = ByteUtil.getBytesLengthForShort(payload);
        return this;
    }
}
