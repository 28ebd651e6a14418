/*
 * Models a ticket request whose body is only a message id. The Builder collects the id and build()
 * passes it through the private constructor, which also sets the header fields and the body
 * length.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class GetTicketRequestPacket extends TLVHeaderPacket {

    public short msgId;

    public GetTicketRequestPacket() {
    }

    private GetTicketRequestPacket(Builder builder) {
        super(builder);
        this.msgId = builder.msgId;
        // The body is only the 2-byte msgId, so the length is fixed at 2.
        this.packetLen = 2;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends TLVHeaderPacket.Builder<GetTicketRequestPacket, Builder> {

        private short msgId;

        private Builder() {
        }

        @Override
        public GetTicketRequestPacket build() {
            return new GetTicketRequestPacket(this);
        }

        public Builder setMsgId(short val) {
            msgId = val;
            return this;
        }
    }
}
