/*
 * Holds a 7-byte record body of timestamp, messageId and ticketType after the shared header. The
 * builder gathers these and the header fields, and build() makes a packet whose packetLength is
 * fixed at 7, the same count RecordPacketEncoder uses.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.Header;

/**
 *   | timestamp(int) | messageId(short) | ticketType(byte) |
 */
public class RecordPacket extends Header {
    public int timestamp;
    public short messageId;
    public byte ticketType;

    /**
     * The empty constructor leaves every field at its default for a caller or decoder to fill.
     */
    public RecordPacket() {
    }

    private RecordPacket(Builder b) {
        // Header fields are copied before the record fields, and packetLength is set last so the
        // fixed size wins.
        super(b);
        this.timestamp = b.timestamp;
        this.messageId = b.messageId;
        this.ticketType = b.ticketType;
        // packetLength is the body size: 4 + 2 + 1 = 7, the same layout as ValuePacket.
        this.packetLength = 7;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends Header.Builder<RecordPacket, Builder> {
        private int timestamp;
        private short messageId;
        private byte ticketType;

        /**
         * Builders are made only through builder().
         */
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
         * Unlike ValuePacket's flags, the whole byte is set here directly.
         */
        public Builder setTicketType(byte ticketType) {
            this.ticketType = ticketType;
            return this;
        }

        @Override
        public RecordPacket build() {
            return new RecordPacket(this);
        }
    }
}
