/*
 * Holds a configuration request that carries a message id and a one-byte mode, built through a
 * fluent Builder. The constructor fixes packetLength at 3, which is the 2-byte messageId plus the
 * mode byte that ConfigPacketEncoder writes after the header.
 */
package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.packet.Header;

/**
 * 设置<br>
 */
public class ConfigPacket extends Header {

    public short messageId;
    public byte mode;

    @SuppressWarnings("unused")
    public ConfigPacket() {

    }

    private ConfigPacket(Builder builder) {
        super(builder);
        messageId = builder.messageId;
        // mode takes the builder's flag byte, so setFlagged is the only way to give it a value.
        // Without that call mode stays 0.
        mode = builder.flagBits;
        packetLength = 3;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends Header.Builder<ConfigPacket, Builder> {

        private byte flagBits;
        public short messageId;

        private Builder() {
        }

        public Builder setFlagged(boolean flagged) {
            // Passes bit index 7 to ByteUtil.setBit, which turns that bit on or off in flagBits.
            flagBits = ByteUtil.setBit(flagBits, 7, flagged);
            return this;
        }

        public Builder setMessageId(short messageId) {
            this.messageId = messageId;
            return this;
        }

        @Override
        public ConfigPacket build() {
            return new ConfigPacket(this);
        }
    }
}
