/*
 * Holds a heartbeat that carries only a 2-byte sequence number, created through a fluent Builder.
 * The constructor sets packetLength to 2, the size of the sequence that HeartbeatPacketEncoder
 * writes after the header.
 */
package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.core.java.packet.Header;

/**
 * 心跳包<br>
 */
public class HeartbeatPacket extends Header {

    public short sequence;

    @SuppressWarnings("unused")
    public HeartbeatPacket() {
        
    }

    private HeartbeatPacket(Builder builder) {
        super(builder);
        sequence = builder.sequence;
        packetLength = 2;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends Header.Builder<HeartbeatPacket, Builder> {

        private short sequence;

        private Builder() {
        }

        @Override
        public HeartbeatPacket build() {
            return new HeartbeatPacket(this);
        }

        public Builder setSequence(short sequence) {
            this.sequence = sequence;
            return this;
        }
    }
}
