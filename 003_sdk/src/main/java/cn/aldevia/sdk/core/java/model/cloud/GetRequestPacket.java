/*
 * Models a get request whose body is a message id and a flags byte. The fluent Builder sets these
 * fields, and the private constructor copies them, takes the TLV header fields through super, and
 * fixes the body length.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class GetRequestPacket extends TLVHeaderPacket {

    public short msgId;
    public byte flags;

    public GetRequestPacket() {
    }

    private GetRequestPacket(Builder builder) {
        super(builder);
        this.msgId = builder.msgId;
        this.flags = builder.flags;
        // The body is always 3 bytes: a 2-byte msgId plus the 1-byte flags.
        this.packetLen = 3;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends TLVHeaderPacket.Builder<GetRequestPacket, Builder> {

        private byte flags;
        public short msgId;

        private Builder() {
        }

        /**
         * Sets only bit 7 of the flags held in the builder. A later call to setFlag replaces the
         * whole byte and drops this bit, so call setFlag first.
         */
        public Builder setDataPointNoneTemplate(boolean b) {
            flags = ByteUtil.setBit(flags, 7, b);
            return this;
        }

        /**
         * Overwrites every flag bit, including any set earlier by setDataPointNoneTemplate.
         */
        public Builder setFlag(byte flags) {
            this.flags = flags;
            return this;
        }

        public Builder setMsgId(short msgId) {
            this.msgId = msgId;
            return this;
        }

        @Override
        public GetRequestPacket build() {
            return new GetRequestPacket(this);
        }
    }
}
