/*
 * Holds an extended message body whose size depends on an optional body length and trailing extra
 * bytes. The Builder sets timestamp, type, two flag bits and extra. The private constructor then
 * stores packetLength, which ExtendedPacketEncoder later uses to size the zero padding when extra
 * bytes are missing.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.packet.Header;

/**
 * | timestamp(int) | type(short) | flags(byte) | body length(short 可选) | body(byte[]) | extra(byte[]) |
 */
public class ExtendedPacket extends Header {
    public int timestamp;
    public short type;
    public byte flags;
    public short bodyLength;
    public byte[] body;
    public byte[] extra;

    public ExtendedPacket() {
    }

    /**
     * Copies every builder field, including bodyLength and body. These keep their defaults of 0
     * and null because the builder has no setter for them.
     */
    private ExtendedPacket(Builder b) {
        super(b);
        this.timestamp = b.timestamp;
        this.type = b.type;
        this.flags = b.flags;
        this.bodyLength = b.bodyLength;
        this.body = b.body;
        this.extra = b.extra;

        // packetLength is the body size: 7 fixed bytes, a 2-byte length only when bodyLength > 0,
        // the body, then extra. This builder never sets bodyLength, so it stays 0. With 5 extra
        // bytes the body size is 12.
        packetLength = (short) (4 + 2 + 1 + (bodyLength > 0 ? 2 : 0) + bodyLength + (extra != null ? extra.length : 0));

    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends Header.Builder<ExtendedPacket, Builder> {

        /**
         * Unlike the other builder fields these two are public, so they can also be assigned
         * directly instead of through the setters.
         */
        public int timestamp;
        public short type;
        private byte flags;
        private short bodyLength;
        private byte[] body;
        private byte[] extra;

        private Builder() {

        }

        public Builder setTimestamp(int timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setType(short type) {
            this.type = type;
            return this;
        }

        public Builder setFlag6(boolean isPlain) {
            // Passes the current flags to ByteUtil.setBit and stores the result, so earlier flag
            // settings are the input to this one.
            flags = ByteUtil.setBit(flags, 6, isPlain);
            return this;
        }

        public Builder setFlag5(boolean hasSequence) {
            flags = ByteUtil.setBit(flags, 5, hasSequence);
            return this;
        }

        public Builder setExtra(byte[] extra) {
            this.extra = extra;
            return this;
        }

        @Override
        public ExtendedPacket build() {
            return new ExtendedPacket(this);
        }
    }
}
