/*
 * Serializes and parses the type-33 reply: message id, flag, an 8-byte timestamp present only when
 * XLinkDataPoint.hasCloudTimestampFlag accepts the flag, then raw data-point bytes running to the
 * end of the packet. The same flag test gates the timestamp in sizing, writing and reading, so the
 * three stay aligned.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;
import cn.aldevia.sdk.core.model.XLinkDataPoint;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class TlvProbeCloudResult extends TLVHeaderNewPacket {
    public short msgId;
    public byte flag;
    public long timestamp;//8 bytes
    public byte[] datapoints;

    @Override
    protected short initPacketType() {
        return 33;
    }

    @Override
    public int getPayloadLength() {
        int length = 0;
        length += 2;//msgId
        length += 1;//flag
        if (XLinkDataPoint.hasCloudTimestampFlag(flag)) {
            length += 8;//8 bytes
        }
        length += ByteUtil.getBytesLength(datapoints);
        return length;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer.putShort(msgId)
                .put(flag);
        if (XLinkDataPoint.hasCloudTimestampFlag(flag)) {
            buffer.putLong(timestamp);
        }
        ByteUtil.putBytes(buffer, datapoints);
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        msgId = buffer.getShort();
        flag  = buffer.get();
        if (XLinkDataPoint.hasCloudTimestampFlag(flag)) {
            timestamp = buffer.getLong();
        }
        // The data-point bytes take what packetLen leaves after msgId, flag and any timestamp;
        // e.g. packetLen 30 with a timestamp leaves 30 - (2 + 1 + 8) = 19 bytes.
        datapoints = ByteUtil.getBytes(buffer, packetLen - getPayloadLength());
    }
}
