/*
 * Holds a command body of a 2-byte messageId and a 1-byte protocolVersion after the shared header.
 * The builder gathers both values plus the header fields, and build() copies them into a new
 * packet with packetLength fixed at 3.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.Header;

/**
 *   | messageId(short) | protocolVersion(byte) |
 */
public class CommandPacket extends Header {
    public short messageId;
    public byte protocolVersion;

    public CommandPacket() {
    }

    private CommandPacket(Builder b) {
        // super(b) copies the header fields first, and packetLength is set afterwards, so the
        // fixed 3 replaces any earlier value.
        super(b);
        this.messageId = b.messageId;
        this.protocolVersion = b.protocolVersion;
        // packetLength is the body size: messageId (2) + protocolVersion (1) = 3.
        this.packetLength = 3;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends Header.Builder<CommandPacket, Builder> {
        private short messageId;
        private byte protocolVersion;

        /**
         * Being private, the constructor lets builders come only from builder().
         */
        private Builder() {
        }

        public Builder setMessageId(short messageId) {
            this.messageId = messageId;
            return this;
        }

        /**
         * Accepts an int but keeps only the low 8 bits. For example, 0x1FF becomes 0xFF.
         */
        public Builder setProtocolVersion(int protocolVersion) {
            this.protocolVersion = (byte)protocolVersion;
            return this;
        }

        @Override
        public CommandPacket build() {
            return new CommandPacket(this);
        }
    }
}
