/*
 * Builds a reset packet with no body fields: build() passes the builder to the base constructor
 * and sets packetLen to 0.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class ResetPacket extends TLVHeaderPacket {

    private ResetPacket(Builder builder) {
        super(builder);
        // Zero because the packet carries no body fields of its own.
        packetLen = 0;
    }

    public ResetPacket() {
    }

	public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends TLVHeaderPacket.Builder<ResetPacket, Builder> {

        private Builder() {

        }

        @Override
        public ResetPacket build() {
            return new ResetPacket(this);
        }
    }
}
