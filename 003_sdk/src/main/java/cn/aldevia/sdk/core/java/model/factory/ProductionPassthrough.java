/*
 * Builds a passthrough message from a message type and an opaque payload. Builder collects both,
 * and the private constructor derives payloadLen and packetLen from the payload, so neither length
 * is set by hand.
 */
package cn.aldevia.sdk.core.java.model.factory;

import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class ProductionPassthrough extends TLVHeaderPacket {

    public short msgType;
    public short payloadLen;
    public byte[] payload;

    private ProductionPassthrough(Builder builder) {
        super(builder);
        msgType = builder.msgType;
        payload = builder.payload;
        // A null payload counts as length 0. The short cast keeps only the low 16 bits, so a
        // payload longer than 32767 bytes wraps.
        payloadLen = (short) (payload != null ? payload.length : 0);
        // Example: a 10-byte payload gives payloadLen 10 and packetLen 14.
        packetLen = (short) (4 + payloadLen);
    }

    public ProductionPassthrough() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends TLVHeaderPacket.Builder<ProductionPassthrough, Builder> {

        private short msgType;
        private byte[] payload;

        private Builder() {

        }

        public Builder setMsgType(short val) {
            msgType = val;
            return this;
        }

        public Builder setMsgPayload(byte[] val) {
            payload = val;
            return this;
        }

        @Override
        public ProductionPassthrough build() {
            return new ProductionPassthrough(this);
        }
    }

}
