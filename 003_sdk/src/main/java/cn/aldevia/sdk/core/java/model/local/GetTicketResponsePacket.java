/*
 * Describes a ticket response (packet type 17): a msgId and a ret byte, followed on success by a
 * one-byte ticket length and the ticket bytes. packet and parse check isSuccess at the same point,
 * so a failed reply is three bytes.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class GetTicketResponsePacket extends TLVHeaderNewPacket {
    public short msgId;
    public byte ret;
    public byte ticketLen;
    public byte[] ticket;

    @Override
    protected short initPacketType() {
        return 17;
    }

    @Override
    public int getPayloadLength() {
        // Example: with ret 0 and a 16-byte ticket the body is 2+1+1+16 = 20. With any other ret
        // it is 3.
        return 2 + 1 + (isSuccess() ? 1 + ticketLen : 0);
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer.putShort(msgId);
        buffer.put(ret);
        if (isSuccess()) {
            buffer.put(ticketLen);
            ByteUtil.putBytes(buffer, ticket);
        }
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        msgId = buffer.getShort();
        ret = buffer.get();
        if (isSuccess()) {
            ticketLen = buffer.get();
            // The single length byte taken just before is the count passed to getBytes.
            ticket = ByteUtil.getBytes(buffer, ticketLen);
        }
    }

    public boolean isSuccess() {
        return ret == 0;
    }
}
