/*
 * Set response of type 0x08 with a fixed three-byte body: a message id and a result code.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class SetResponsePacket extends TLVHeaderNewPacket {
    /**
     * Result codes compared against ret after unsigned widening.
     */
    public static final int RET_CODE_SUCCESS = 0;
    public static final int RET_CODE_FAIL = 1;
    public static final int RET_CODE_UNAUTH = 2;
    public short msgId;
    public byte ret;

    @Override
    protected short initPacketType() {
        return 0x08;
    }

    @Override
    public int getPayloadLength() {
        // Fixed size, so the full packet is always 7 bytes with the header.
        return 3;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer.putShort(msgId)
                .put(ret);
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        msgId = buffer.getShort();
        ret = buffer.get();
    }

    public boolean isSuccess() {
        // ret is masked to 0-255 before the comparison, so only byte value 0 counts as success.
        return (ret & 0xff) == RET_CODE_SUCCESS;
    }
}
