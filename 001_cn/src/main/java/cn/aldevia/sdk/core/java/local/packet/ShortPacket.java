package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.Header;

/**
 *   | messageId(short) |
 */
public class ShortPacket extends Header {
    public short messageId;

    public ShortPacket() {
    }

    private ShortPacket(Builder b) {
        super(b);
        this.messageId = b.messageId;
        // packetLength holds the body size in bytes, here the single 2-byte short.
        // ShortPacketEncoder writes exactly this body.
        packetLength = 2;
    }

    /**
     * Returns a fresh builder. build() fixes packetLength at 2, so callers need not set it.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only messageId is set here. The header fields come from Header.Builder.
     */
    public static final class Builder extends Header.Builder<ShortPacket, Builder> {
        private short messageId;

        private Builder() {
        }

        public Builder setMessageId(short messageId) {
            this.messageId = messageId;
            return this;
        }

        /**
         * build() reads the builder's fields once. Changes made to the builder afterwards do not
         * reach the packet.
         */
        @Override
        public ShortPacket build() {
            return new ShortPacket(this);
        }
    }
}
