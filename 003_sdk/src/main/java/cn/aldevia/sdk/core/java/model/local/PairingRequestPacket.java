/*
 * Builds a pairing request that carries only a message id, with the packet length fixed at 2 for
 * the short id.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class PairingRequestPacket extends TLVHeaderPacket {

    public short msgId;

    private PairingRequestPacket(Builder builder) {
        super(builder);
        msgId = builder.msgId;
        packetLen = 2;
    }

    public PairingRequestPacket() {
    }

	public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends TLVHeaderPacket.Builder<PairingRequestPacket, Builder> {

        /**
         * This field is public and is also settable through setMsgId; build() reads whichever
         * value was stored last.
         */
        public short msgId;

        private Builder() {

        }

        @Override
        public PairingRequestPacket build() {
            return new PairingRequestPacket(this);
        }

        public Builder setMsgId(short msgId) {
            this.msgId = msgId;
            return this;
        }
    }
}
