/*
 * Describes a set response (packet type 13). Its body is always seven bytes: a four-byte
 * timestamp, a two-byte msgId and a one-byte ret. Unlike the other responses, no field depends on
 * ret.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class SetResponsePacket extends TLVHeaderNewPacket {

    public static final int RET_CODE_SUCCESS = 0;
    public static final int RET_CODE_FAIL = 1;
    public static final int RET_CODE_UNAUTH = 2;
    public int timestamp;
    public short msgId;
    public byte ret;

    @Override
    protected short initPacketType() {
        return 13;
    }

    @Override
    public int getPayloadLength() {
        // The body is the same size whatever ret holds, because nothing is conditional.
        return 4 + 2 + 1;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer.putInt(timestamp).putShort(msgId).put(ret);
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        timestamp = buffer.getInt();
        msgId = buffer.getShort();
        ret = buffer.get();
    }

    public boolean isSuccess() {
        // ret is masked to 0 to 255 before comparing, so a byte such as 0xFF reads as 255 rather
        // than -1. Only RET_CODE_SUCCESS is tested here.
        return (ret & 0xff) == RET_CODE_SUCCESS;
    }
}
