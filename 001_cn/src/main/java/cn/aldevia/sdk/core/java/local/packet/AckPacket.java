/*
 * Builds an acknowledgement packet carrying one 2-byte ackId after the shared Header. The builder
 * carries Header settings through super(builder), and the private constructor fixes packetLength
 * at 2, the body size AckPacketEncoder writes.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.Header;

public class AckPacket extends Header {

    public short ackId;

    public AckPacket() {

    }

    private AckPacket(AckPacketBuilder builder) {
        super(builder);
        this.ackId = builder.ackId;
        this.packetLength = 2;
    }
    public static AckPacketBuilder newBuilder() {
        return new AckPacketBuilder();
    }

    public static final class AckPacketBuilder extends Header.Builder<AckPacket, AckPacketBuilder> {

        public short ackId;

        private AckPacketBuilder() {

        }
        @Override
        public AckPacket build() {
            return new AckPacket(this);
        }
        public AckPacketBuilder ackId(short ackId) {
            this.ackId = ackId;
            return this;
        }
    }
}
