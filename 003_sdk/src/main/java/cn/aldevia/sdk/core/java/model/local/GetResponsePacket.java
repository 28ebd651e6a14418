/*
 * Describes a get response (packet type 15). A four-byte timestamp, a two-byte msgId and a ret
 * byte are always present. When ret is 0, a flag byte follows, and its bits select the optional
 * parts: 0x80 adds a length-prefixed name and 0x40 adds trailing data-point bytes. The data points
 * carry no length of their own. parse takes whatever packetLen leaves after the other fields.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class GetResponsePacket extends TLVHeaderNewPacket {

    public int timestamp;
    public short msgId;
    public byte ret;
    public byte flag;
    public short nameLen;
    public byte[] name;
    /**
     * 数据点
     */
    public byte[] payload;

    @Override
    protected short initPacketType() {
        return 15;
    }

    @Override
    public int getPayloadLength() {
        // The seven bytes are the timestamp (4), the msgId (2) and ret (1). The flag byte is
        // counted only on success.
        int size = 7;
        if (isSuccess()) {
            size += 1;
            if (hasName()) {
                size += 2 + nameLen;
            }
            if (hasDataPoint()) {
                size += ByteUtil.getBytesLength(payload);
            }
        }
        return size;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer
                .putInt(timestamp)
                .putShort(msgId)
                .put(ret);
        if (isSuccess()) {
            buffer.put(flag);
            if (hasName()) {
                buffer.putShort(nameLen);
                ByteUtil.putBytes(buffer, name);
            }
            if (hasDataPoint()) {
                ByteUtil.putBytes(buffer, payload);
            }
        }
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        timestamp = buffer.getInt();
        msgId = buffer.getShort();
        ret = buffer.get();
        if (isSuccess()) {
            flag = buffer.get();
            if (hasName()) {
                nameLen = buffer.getShort();
                name = ByteUtil.getBytes(buffer, nameLen);
            }
            if (hasDataPoint()) {
                // getPayloadLength runs here before payload is assigned, so it counts the fields
                // read so far. Example: packetLen 30, flag 0xC0 and a 5-byte name give 7+1+2+5 =
                // 15, which leaves 15 data-point bytes.
                payload = ByteUtil.getBytes(buffer, packetLen - getPayloadLength());
            }
        }
    }

    public boolean isSuccess() {
        return ret == 0;
    }

    public boolean hasDataPoint() {
        return (flag & 0x40) != 0;
    }

    private boolean hasName() {
        return (flag & 0x80) != 0;
    }
}
