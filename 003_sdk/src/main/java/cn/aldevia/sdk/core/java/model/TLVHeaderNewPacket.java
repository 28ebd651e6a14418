/*
 * Base for packets whose header is a two-byte type and a two-byte length, four bytes in all,
 * followed by a payload the subclass writes. Subclasses give the default type through
 * initPacketType and the payload size through getPayloadLength. They call super first in packet
 * and parse, so the header comes before the body.
 */
package cn.aldevia.sdk.core.java.model;

import cn.aldevia.sdk.common.ByteUtil;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public abstract class TLVHeaderNewPacket<T extends TLVHeaderNewPacket> implements PacketAction, ParseAction {
    public short packetType;
    public short packetLen;

    protected abstract short initPacketType();

    public TLVHeaderNewPacket(){
        // Called from the constructor before subclass fields are initialised, so implementations
        // must return a constant.
        packetType = initPacketType();
    }

    @Override
    public int getPacketLength() {
        return 4 + getPayloadLength();
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        // Recomputed from getPayloadLength on each write; for example, a 3-byte payload gives
        // packetLen 3 and getPacketLength 7.
        packetLen = ByteUtil.intSubLastShort(getPayloadLength());

        buffer.putShort(packetType)
                .putShort(packetLen);
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        packetType = buffer.getShort();
        packetLen = buffer.getShort();
    }

    public T setPacketType(short packetType){
        this.packetType = packetType;
        return (T)this;
    }
}
