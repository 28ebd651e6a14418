/*
 * Describes the sub-key result TLV packet, type 6. It carries a 2-byte message id and a 1-byte
 * result, so its payload is always 3 bytes.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class TlvSendSubKeyResult extends TLVHeaderNewPacket {
    public short msgId;
    public byte ret;

    @Override
    protected short initPacketType() {
        return 0x06;
    }

    @Override
    public int getPayloadLength() {
        return 3;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer.putShort(msgId);
        buffer.put(ret);
    }

    @Override
    public void parse(@NotNull ByteBuffer packet) {
        super.parse(packet);
        msgId = packet.getShort();
        ret = packet.get();
    }

    public boolean isSuccess() {
        // Here a ret of 1 means success, unlike TlvProbeResult, where 0 means success.
        return ret == 1;
    }
}
