/*
 * Holds a data packet with a sequence number, a flag byte, optional extra bytes counted by
 * payloadLength, and a payload, built through a fluent Builder. The builder sets sequence and
 * payload and toggles single bits in flags. It has no setter for payloadLength or extra, so built
 * packets carry payloadLength 0. packetLength is derived once in the constructor, and
 * DataPacketEncoder uses it to size the payload it writes.
 */
package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.packet.Header;

/**
 * 数据包<br>
 */
public class DataPacket extends Header {

    public short sequence;
    public byte flags;
    /**
     * 当数据包中包含{@code extra}时，使用{@code payloadLength}指出extra的长度
     */
    public short payloadLength;
    public byte[] extra;
    public byte[] payload;

    @SuppressWarnings("unused")
    public DataPacket() {

    }

    private DataPacket(Builder builder) {
        super(builder);
        sequence = builder.sequence;
        flags = builder.flags;
        payloadLength = builder.payloadLength;
        extra = builder.extra;
        payload = builder.payload;
        // Three bytes cover the 2-byte sequence and the flag byte. When payloadLength is positive,
        // 2 more bytes plus payloadLength extra bytes are added. For example, a 5-byte payload
        // with payloadLength 0 gives 3+0+0+5 = 8, and a null payload adds nothing.
        packetLength = (short) (1 + 1 + 1
                + (payloadLength > 0 ? 2 : 0) + payloadLength
                + (payload != null ? payload.length : 0));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends Header.Builder<DataPacket, Builder> {

        public short sequence;
        private byte flags;
        private short payloadLength;
        private byte[] extra;
        private byte[] payload;

        private Builder() {
        }

        public Builder setSequence(short sequence) {
            this.sequence = sequence;
            return this;
        }

        public Builder setCompressed(boolean compressed) {
            // Passes bit index 6 to ByteUtil.setBit and keeps the other bits of flags, so the flag
            // setters can be chained in any order.
            this.flags = ByteUtil.setBit(flags, 6, compressed);
            return this;
        }

        public Builder setAcknowledged(boolean ack) {
            // Works like setCompressed but uses bit index 5.
            this.flags = ByteUtil.setBit(flags, 5, ack);
            return this;
        }

        public Builder setPayload(byte[] payload) {
            this.payload = payload;
            return this;
        }

        @Override
        public DataPacket build() {
            return new DataPacket(this);
        }
    }
}
