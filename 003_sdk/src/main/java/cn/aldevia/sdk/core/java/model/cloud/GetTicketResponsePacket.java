/*
 * Ticket response of type 0x16 made of a message id, a result byte and ticket bytes.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class GetTicketResponsePacket extends TLVHeaderNewPacket {
    public short msgId;
    /**
     * {@link SetResponsePacket#RET_CODE_SUCCESS}
     * {@link SetResponsePacket#RET_CODE_FAIL}
     */
    public byte ret;
    public byte[] ticket;

    @Override
    protected short initPacketType() {
        return 0x16;
    }

    @Override
    public int getPayloadLength() {
        // The message id and ret make 3; a 4-byte ticket gives 7, or 11 with the header.
        return 3 + ByteUtil.getBytesLength(ticket);
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer.putShort(msgId)
                .put(ret);
        ByteUtil.putBytes(buffer, ticket);
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        msgId = buffer.getShort();
        ret = buffer.get();
        // The ticket is always read as 4 bytes, whatever the header length says.
        ticket = ByteUtil.getBytes(buffer, 4);
    }

    public boolean isSuccess() {
        // Success is ret 0, the value named RET_CODE_SUCCESS in SetResponsePacket.
        return ret == 0;
    }

}
