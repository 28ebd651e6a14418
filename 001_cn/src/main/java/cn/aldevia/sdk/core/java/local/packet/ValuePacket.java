/*
 * Holds a value message body built through a Builder. The private constructor copies the fields
 * and fixes packetLength at 7, which ValuePacketEncoder's computeSize matches.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.packet.Header;

/**
 *   | timestamp(int) | messageId(short) | flags(byte) |
 */
public class ValuePacket extends Header {
    public int timestamp;
    public short messageId;
    public byte flags;

    /**
     * Leaves all fields at 0 and does not set packetLength. Only the builder path sets it.
     */
    public ValuePacket() {
    }

    private ValuePacket(Builder b) {
        super(b);
        this.timestamp = b.timestamp;
        this.messageId = b.messageId;
        this.flags = b.flags;
        // packetLength is the body size: timestamp (4) + messageId (2) + flags (1) = 7.
        this.packetLength = 7;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends Header.Builder<ValuePacket, Builder> {
        /**
         * These default to 0, so an unset timestamp, messageId or flags is written as zero.
         */
        private int timestamp;
        private short messageId;
        private byte flags;

        private Builder() {
        }

        public Builder setTimestamp(int timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setMessageId(short messageId) {
            this.messageId = messageId;
            return this;
        }

        /**
         * set bit 7 of flags
         * @param isImportant value of bit 7
         */
        public Builder setFlag7(boolean isImportant) {
            // Feeds the current flags into ByteUtil.setBit and keeps the result.
            this.flags = ByteUtil.setBit(this.flags, 7, isImportant);
            return this;
        }

        @Override
        public ValuePacket build() {
            return new ValuePacket(this);
        }
    }
}
