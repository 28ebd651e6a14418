/*
 * Response packet of type 0x0A. It holds a message id and a result byte, then, only on success, a
 * flag byte whose top two bits announce an optional length-prefixed name and a data payload.
 * Length, packing and parsing all follow the same success and flag checks.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class GetResponsePacket extends TLVHeaderNewPacket {
    public short msgId;
    public byte ret;
    public byte flag;
    public short nameLen;
    public byte[] name;
    public byte[] payload;

    @Override
    protected short initPacketType() {
        return 0x0A;
    }

    @Override
    public int getPayloadLength() {
        // Example: ret 0, flag 0xC0, nameLen 4 and a 6-byte payload give 3 + 1 + 2 + 4 + 6 = 16.
        int length = 3;
        if (isSuccess()) {
            length += 1;
            if (hasName()) {
                length += 2 + nameLen;
            }
            if (hasDataPoint()) {
                length += ByteUtil.getBytesLength(payload);
            }
        }
        return length;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);

        buffer.putShort(msgId)
                .put(ret);

        if (isSuccess()) {
            buffer.put(flag);

            if (hasName()) {
                buffer.putShort(nameLen);
                ByteUtil.putBytes(buffer, name);
            }

            ByteUtil.putBytes(buffer, payload);
        }
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        msgId = buffer.getShort();
        ret = buffer.get();
        // Reads past ret only when ret is 0, so a failed response ends after three body bytes.
        if (isSuccess()) {
            flag = buffer.get();

            if (hasName()) {
                nameLen = buffer.getShort();
                name = ByteUtil.getBytes(buffer, nameLen);
            }
            if (hasDataPoint()) {
                // The payload size is the header length minus what getPayloadLength counts for the
                // fields read so far, including whatever the payload field holds at this moment.
                payload = ByteUtil.getBytes(buffer, packetLen - getPayloadLength());
            }
        }
    }

    public boolean isSuccess() {
        return ret == 0;
    }

    public boolean hasDataPoint() {
        // Bit 6 (0x40) of flag marks a data payload.
        return (flag & (1 << 6)) != 0;
    }

    public boolean hasName() {
        // Bit 7 (0x80) marks a name; the test works on the signed byte because the masked bit
        // survives sign extension.
        return (flag & (1 << 7)) != 0;
    }
}
