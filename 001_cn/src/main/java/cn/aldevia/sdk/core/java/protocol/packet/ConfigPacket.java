package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.packet.Header;

/**
 * 设置<br>
 */
public class ConfigPacket extends Header {

    public short configValue;
    public byte mode;

    @SuppressWarnings("unused")
    public ConfigPacket() {

    }

    private ConfigPacket(Builder builder) {
        super(builder);
        configValue = builder.configValue;
        mode = builder.flagBits;
        packetLength = 3;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends Header.Builder<ConfigPacket, Builder> {

        private byte flagBits;
        public short configValue;

        private Builder() {
        }

        public Builder setFlagged(boolean flagged) {
            flagBits = ByteUtil.setBit(flagBits, 7, flagged);
            return this;
        }

        public Builder setConfigValue(short configValue) {
            this.configValue = configValue;
            return this;
        }

        @Override
        public ConfigPacket build() {
            return new ConfigPacket(this);
        }
    }
}
