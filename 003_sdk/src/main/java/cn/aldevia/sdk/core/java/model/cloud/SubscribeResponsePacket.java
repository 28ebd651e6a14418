/*
 * Subscribe response of type 0x10 made of a message id, a result, a device id, a 4-byte ticket,
 * then a pairing id and a length-prefixed pairing key.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class SubscribeResponsePacket extends TLVHeaderNewPacket {
    public short msgId;
    public byte ret;
    public int deviceId;

    public byte[] ticket;
    public short pairingId;
    public short pairingKeyLen;
    public byte[] pairingKey;

    @Override
    protected short initPacketType() {
        return 0x10;
    }

    @Override
    public int getPayloadLength() {
        // 2 + 1 + 4 for the id, ret and device id, then the ticket, then 4 for the two pairing
        // shorts, then the key. A 4-byte ticket and a 16-byte key give 31.
        int length = 2 + 1 + 4;
        length += ByteUtil.getBytesLength(ticket);
        length += 4;
        length += pairingKeyLen;
        return length;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer.putShort(msgId)
                .put(ret)
                .putInt(deviceId);

        ByteUtil.putBytes(buffer, ticket);
        buffer.putShort(pairingId)
                .putShort(pairingKeyLen);
        ByteUtil.putBytes(buffer, pairingKey);
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        msgId = buffer.getShort();
        ret = buffer.get();
        deviceId = buffer.getInt();

        // The ticket has no length prefix and is read as 4 bytes.
        ticket = ByteUtil.getBytes(buffer, 4);

        // The pairing fields are read through getShortIfBufferExist rather than getShort, and the
        // key length read here then limits the key read.
        pairingId = ByteUtil.getShortIfBufferExist(buffer);
        pairingKeyLen = ByteUtil.getShortIfBufferExist(buffer);
        pairingKey = ByteUtil.getBytes(buffer, pairingKeyLen);

    }

    public boolean isSuccess() {
        // Success here is ret 1, unlike the other responses, where it is 0.
        return ret == 1;
    }
}
