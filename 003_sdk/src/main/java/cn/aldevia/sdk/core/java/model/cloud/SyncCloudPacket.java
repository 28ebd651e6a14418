/*
 * Serializes and parses a type-6 packet whose body starts with a one-byte flag that decides which
 * optional parts follow: a length-prefixed name, an 8-byte timestamp and trailing data-point
 * bytes. getPayloadLength, packet and parse test the same flag bits in the same order. So dataFlag
 * must be set before sizing or writing.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class SyncCloudPacket extends TLVHeaderNewPacket {
    /**
     * Bit 7 marks a name, bit 6 data points and bit 3 a timestamp; bit 4 is only reported by
     * hasUnpushFlag and adds no bytes.
     */
    public byte dataFlag;

    public short nameLen;
    public byte[] name;
    public long timestamp;
    public byte[] payload;

    @Override
    protected short initPacketType() {
        return 6;
    }

    @Override
    public int getPayloadLength() {
        int length = 0;
        length += 1;//dataFlag
        if (hasName()) {
            // The 2-byte prefix plus nameLen as stored; nameLen is not derived from name, so the
            // two must agree before packet is called.
            length += 2 + nameLen;
        }
        if (hasTimestamp()) {
            length += 8;
        }
        if (hasDataPoint()) {
            length += ByteUtil.getBytesLength(payload);
        }
        return length;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer.put(dataFlag);
        if (hasName()) {
            buffer.putShort(nameLen);
            ByteUtil.putBytes(buffer, name);
        }
        if (hasTimestamp()) {
            buffer.putLong(timestamp);
        }
        if (hasDataPoint()) {
            ByteUtil.putBytes(buffer, payload);
        }
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        dataFlag = buffer.get();
        if (hasName()) {
            nameLen = buffer.getShort();
            name = ByteUtil.getBytes(buffer, nameLen);
        }
        if (hasTimestamp()) {
            timestamp = buffer.getLong();
        }
        if (hasDataPoint()) {
            // The data-point bytes take whatever packetLen leaves after the parts already read;
            // e.g. packetLen 20 with a 5-byte name and a timestamp leaves 20 - (1 + 2 + 5 + 8) = 4
            // bytes.
            payload = ByteUtil.getBytes(buffer, packetLen - getPayloadLength());
        }
    }

    public boolean hasDataPoint() {
        return ((dataFlag >> 6) & 1) == 1;
    }

    public boolean hasName() {
        // For a negative byte the shift sign-extends, but masking with 1 still isolates bit 7, so
        // a set top bit reads as true.
        return ((dataFlag >> 7) & 1) == 1;
    }

    public boolean hasUnpushFlag() {
        return ((dataFlag >> 4) & 1) == 1;
    }

    public boolean hasTimestamp() {
        return ((dataFlag >> 3) & 1) == 1;
    }
}
