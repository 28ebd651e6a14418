package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.Header;

/**
 *   | timestamp(int) | count(short) | flags(byte) |
 */
public class RecordPacket extends Header {
    public int timestamp;
    public short count;
    public byte flags;

    public RecordPacket() {
    }

    private RecordPacket(Builder b) {
        super(b);
        this.timestamp = b.timestamp;
        this.count = b.count;
        this.flags = b.flags;
        // packetLength is the body size: 4 + 2 + 1 = 7, the same layout as ValuePacket.
        this.packetLength = 7;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends Header.Builder<RecordPacket, Builder> {
        private int timestamp;
        private short count;
        private byte flags;

        private Builder() {
        }

        public Builder setTimestamp(int timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setCount(short count) {
            this.count = count;
            return this;
        }

        /**
         * Unlike ValuePacket, all 8 flag bits can be set here directly.
         */
        public Builder setFlags(byte flags) {
            this.flags = flags;
            return this;
        }

        @Override
        public RecordPacket build() {
            return new RecordPacket(this);
        }
    }
}
