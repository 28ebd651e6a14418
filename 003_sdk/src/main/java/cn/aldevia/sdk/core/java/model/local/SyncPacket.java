/*
 * Describes a sync packet (packet type 11). A four-byte timestamp and a dataFlag byte are always
 * present. Bits of dataFlag switch on the optional parts, in this fixed order: bit 7 a
 * length-prefixed name, bit 3 an eight-byte server time, and bit 6 trailing data-point bytes. Bit
 * 4 is only reported by hasUnpushFlag and adds no field. The data points have no length prefix, so
 * parse takes whatever remains of packetLen.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class SyncPacket extends TLVHeaderNewPacket {
    public int timestamp;
    public byte dataFlag;
    public short nameLen;
    public byte[] name;
    public long serverTime;
    public byte[] payload;

    @Override
    protected short initPacketType() {
        return 11;
    }

    @Override
    public int getPayloadLength() {
        // Example: dataFlag 0xC8 sets bits 7, 6 and 3. With a 4-byte name the fixed part is 5 +
        // 2+4 + 8 = 19, plus the payload length.
        int size = 5;
        if (hasName()) {
            size += 2 + nameLen;
        }
        if (hasServerTime()) {
            size += 8;
        }
        if (hasDataPoint()) {
            size += ByteUtil.getBytesLength(payload);
        }
        return size;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);

        buffer
                .putInt(timestamp)
                .put(dataFlag);
        if (hasName()) {
            buffer.putShort(nameLen);
            ByteUtil.putBytes(buffer, name);
        }
        if (hasServerTime()) {
            buffer.putLong(serverTime);
        }
        if (hasDataPoint()) {
            ByteUtil.putBytes(buffer, payload);
        }
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        timestamp = buffer.getInt();
        dataFlag = buffer.get();
        if (hasName()) {
            nameLen = buffer.getShort();
            name = ByteUtil.getBytes(buffer, nameLen);
        }
        if (hasServerTime()) {
            serverTime = buffer.getLong();
        }
        if (hasDataPoint()) {
            // getPayloadLength is evaluated before payload is assigned, so it counts only the
            // fields already read. The rest of packetLen becomes the data points.
            payload = ByteUtil.getBytes(buffer, packetLen - getPayloadLength());
        }
    }

    public boolean hasDataPoint() {
        return (dataFlag >> 6 & 0x01) == 1;
    }

    public boolean hasName() {
        return (dataFlag >> 7 & 0x01) == 1;
    }

    /**
     * Reads bit 4 of dataFlag. This bit changes neither the size nor the layout of the packet.
     */
    public boolean hasUnpushFlag() {
        return (dataFlag >> 4 & 0x01) == 1;
    }

    public boolean hasServerTime() {
        return (dataFlag >> 3 & 0x01) == 1;
    }
}
