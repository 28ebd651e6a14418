/*
 * Base for frames whose header is a one-byte type followed by a two-byte length, three bytes in
 * all. Subclasses supply the payload size and the bytes after the header. The type comes from
 * initFrameType at construction and can be replaced with setFrameType, which returns the subclass
 * for chaining.
 */
package cn.aldevia.sdk.core.java.model;

import cn.aldevia.sdk.common.ByteUtil;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public abstract class TLVFrameHeaderNewPacket<T extends TLVFrameHeaderNewPacket> implements PacketAction, ParseAction {
    public byte packetType;
    public short packetLen;

    protected abstract byte initFrameType();

    public TLVFrameHeaderNewPacket(){
        // Runs before subclass field initializers, so initFrameType must not rely on subclass
        // fields.
        packetType = initFrameType();
    }

    public T setFrameType(byte frameType) {
        this.packetType = frameType;
        return (T) this;
    }

    @Override
    public int getPacketLength() {
        return 3 + getPayloadLength();
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        // Recomputed from getPayloadLength on every write, so any value set earlier is
        // overwritten; parse instead keeps the value read from the wire.
        packetLen = ByteUtil.intSubLastShort(getPayloadLength());

        buffer.put(packetType)
                .putShort(packetLen);
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        packetType = buffer.get();
        packetLen = buffer.getShort();
    }
}
