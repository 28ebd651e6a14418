/*
 * Type-length packet whose payload is a plain byte array; the length field is taken from the array
 * when packing and limits the read when parsing.
 */
package cn.aldevia.sdk.core.java.model;

import cn.aldevia.sdk.common.ByteUtil;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class TLVNewPacket extends TLVHeaderNewPacket {
    public byte[] payload;

    @Override
    protected short initPacketType() {
        //不限type
        return 0;
    }

    @Override
    public int getPayloadLength() {
        return ByteUtil.getBytesLength(payload);
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        ByteUtil.putBytes(buffer, payload);
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        // Reads exactly packetLen bytes, so the next packet in the same buffer starts right after.
        payload = ByteUtil.getBytes(buffer, packetLen);
    }

    /**
     * Unlike the frame variant, this does not touch packetLen; it is set only when packet runs.
     */
    public TLVNewPacket setPayload(byte[] payload) {
        this.payload = payload;
        return this;
    }
}
