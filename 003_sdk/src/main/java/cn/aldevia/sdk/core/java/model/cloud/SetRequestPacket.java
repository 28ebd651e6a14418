/*
 * Models a set request with a message id, a flags byte, an optional name with its length, and a
 * payload. The Builder sets single flag bits and collects the fields. The private constructor
 * copies them and derives packetLen from them, so every length must be final before build().
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class SetRequestPacket extends TLVHeaderPacket {

    public short msgId;
    public byte flags;
    public short nameLen;
    public byte[] name;
    public byte[] payload;

    public SetRequestPacket() {
    }

    private SetRequestPacket(Builder builder) {
        super(builder);
        this.msgId = builder.msgId;
        this.flags = builder.flags;
        this.nameLen = builder.nameLen;
        this.name = builder.name;
        this.payload = builder.payload;
        // The length counts msgId and flags (3), plus 2 for the name-length field when nameLen >
        // 0, plus nameLen, plus the payload length. For nameLen 4 and a 10-byte payload this gives
        // 3+2+4+10 = 19. It uses nameLen as set, not name.length, so the two must agree.
        this.packetLen = (short) (3 + (nameLen > 0 ? 2 : 0) + nameLen + (payload != null ? payload.length : 0));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends TLVHeaderPacket.Builder<SetRequestPacket, Builder> {
        public short msgId;
        private byte flags;
        private short nameLen;
        private byte[] name;
        private byte[] payload;

        private Builder() {
        }

        public Builder setMsgId(short msgId) {
            this.msgId = msgId;
            return this;
        }

        /**
         * Bit 7 of flags. The 2 bytes added for the name length follow nameLen > 0, not this bit.
         */
        public Builder setHasName(boolean b) {
            flags = ByteUtil.setBit(flags, 7, b);
            return this;
        }

        /**
         * Bit 6 of flags.
         */
        public Builder setHasDataPoint(boolean b) {
            flags = ByteUtil.setBit(flags, 6, b);
            return this;
        }

        /**
         * Bit 5 of flags here. GetRequestPacket's setter of the same name uses bit 7.
         */
        public Builder setDataPointNoneTemplate(boolean b) {
            flags = ByteUtil.setBit(flags, 5, b);
            return this;
        }

        public Builder setNameLen(short nameLen) {
            this.nameLen = nameLen;
            return this;
        }

        public Builder setName(byte[] name) {
            this.name = name;
            return this;
        }

        public Builder setPayload(byte[] payload) {
            this.payload = payload;
            return this;
        }

        @Override
        public SetRequestPacket build() {
            return new SetRequestPacket(this);
        }
    }

}
