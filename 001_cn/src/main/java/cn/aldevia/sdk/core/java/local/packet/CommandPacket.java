package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.Header;

/**
 *   | command(short) | flags(byte) |
 */
public class CommandPacket extends Header {
    public short command;
    public byte flags;

    public CommandPacket() {
    }

    private CommandPacket(Builder b) {
        super(b);
        this.command = b.command;
        this.flags = b.flags;
        // packetLength is the body size: command (2) + flags (1) = 3.
        this.packetLength = 3;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends Header.Builder<CommandPacket, Builder> {
        private short command;
        private byte flags;

        private Builder() {
        }

        public Builder setCommand(short command) {
            this.command = command;
            return this;
        }

        /**
         * Accepts an int but keeps only the low 8 bits. For example, 0x1FF becomes 0xFF.
         */
        public Builder setFlags(int flags) {
            this.flags = (byte)flags;
            return this;
        }

        @Override
        public CommandPacket build() {
            return new CommandPacket(this);
        }
    }
}
