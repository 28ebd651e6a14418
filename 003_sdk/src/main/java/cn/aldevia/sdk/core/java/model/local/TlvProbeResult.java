/*
 * Describes a probe result TLV packet, type 103. A ret value of 0 means success. Only on success
 * do a flag byte and the datapoint bytes follow the fixed fields, and parse works out how many
 * datapoint bytes there are from the header length.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class TlvProbeResult extends TLVHeaderNewPacket {

    public int timestamp;
    public short msgId;
    public byte ret;
    public byte flag;
    public byte[] datapoints;

    @Override
    protected short initPacketType() {
        return 103;
    }

    @Override
    public int getPayloadLength() {
        // The 7 fixed bytes are timestamp (4), msgId (2) and ret (1). On success, 1 flag byte and
        // the datapoints are added.
        int superLength = 7;
        if (isSuccess()) {
            superLength += 1 + ByteUtil.getBytesLength(datapoints);
        }
        return superLength;
    }

    public boolean isSuccess() {
        return ret == 0;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer.putInt(timestamp).putShort(msgId);
        buffer.put(ret);
        if (isSuccess()) {
            buffer.put(flag);
            ByteUtil.putBytes(buffer, datapoints);
        }
    }

    @Override
    public void parse(@NotNull ByteBuffer packet) {
        super.parse(packet);
        timestamp = packet.getInt();
        msgId = packet.getShort();
        ret = packet.get();
        if (isSuccess()) {
            flag = packet.get();
            // getPayloadLength runs before datapoints is reassigned, so it counts the fixed
            // fields, the flag and the bytes of any previously held datapoints. What is left of
            // packetLen after that is read as datapoints.
            datapoints = ByteUtil.getBytes(packet, packetLen - getPayloadLength());
        }
    }
}
