package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.ModelActionManager;
import cn.aldevia.sdk.core.java.model.TLVFrameNewPacket;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Serializes and parses the type-104 event packet: a 4-byte timestamp, a one-byte event count,
 * then that many nested TLV frames. setEventFrame sets the list and count together so the written
 * count matches the frames. parse reads the count and then reads that many frames.
 */
public class EventPacket extends TLVHeaderNewPacket<EventPacket> {
    public int timestamp;
    public byte eventCount;
    public List<TLVFrameNewPacket> events;

    @Override
    protected short initPacketType() {
        return 104;
    }

    @Override
    public int getPayloadLength() {
        int length = 0;
        length += 4;//timestamp
        length += 1;//eventCount
        length += ModelActionManager.getPacketListLength(events);
        return length;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        // eventCount is written as stored, so it must match events when the list is assigned
        // directly.
        buffer.putInt(timestamp)
                .put(eventCount);
        ModelActionManager.packetModel2Buffer(buffer, events);
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        timestamp = buffer.getInt();
        eventCount = buffer.get();
        // A plain byte-to-int cast would sign-extend counts above 127 to negatives; the count goes
        // through ByteUtil.byteToInt instead.
        int loop = ByteUtil.byteToInt(new byte[]{eventCount});
        events = ModelActionManager.parseBuffer(TLVFrameNewPacket.class, buffer, loop);
    }

    public EventPacket setTimestamp(int timestamp){
        this.timestamp = timestamp;
        return this;
    }
    public EventPacket setEventFrame(@NotNull List<TLVFrameNewPacket> events) {
        this.events = events;
        // A null list is still checked despite the annotation and gives count 0.
        this.eventCount = ByteUtil.intSubLastByte(events != null ? events.size() : 0);
        return this;
    }
}
