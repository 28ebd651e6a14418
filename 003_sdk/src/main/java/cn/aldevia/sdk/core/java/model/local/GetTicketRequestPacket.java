/*
 * Builds a ticket request from a timestamp, a message id and a ticket type. The setters may be
 * called in any order, because the private constructor reads all three only when build() runs.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class GetTicketRequestPacket extends TLVHeaderPacket {

    public int timestamp;
    public short msgId;
    public byte ticketType;

    private GetTicketRequestPacket(Builder builder) {
        super(builder);
        timestamp = builder.timestamp;
        msgId = builder.msgId;
        ticketType = builder.ticketType;
        // Fixed at 7: a 4-byte timestamp, a 2-byte msgId and a 1-byte ticketType. Values left
        // unset stay 0 but are still counted.
        packetLen = 7;
    }

    public GetTicketRequestPacket() {
    }

	public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends TLVHeaderPacket.Builder<GetTicketRequestPacket, Builder> {

        private int timestamp;
        private short msgId;
        private byte ticketType;

        private Builder() {

        }

        @Override
        public GetTicketRequestPacket build() {
            return new GetTicketRequestPacket(this);
        }

        public Builder setTimestamp(int val) {
            timestamp = val;
            return this;
        }

        public Builder setMsgId(short val) {
            msgId = val;
            return this;
        }

        public Builder setTicketType(byte val) {
            ticketType = val;
            return this;
        }
    }
}
