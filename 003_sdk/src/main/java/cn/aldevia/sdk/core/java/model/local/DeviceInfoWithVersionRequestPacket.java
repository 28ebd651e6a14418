/*
 * Builds a device-info request that also carries a protocol version byte. The builder collects
 * both values, and the private constructor copies them and sets a fixed packet length.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class DeviceInfoWithVersionRequestPacket extends TLVHeaderPacket {

    //应用程序协议版本
    public byte protocolVersion;

    public short msgId;

    private DeviceInfoWithVersionRequestPacket(Builder builder) {
        super(builder);
        msgId = builder.msgId;
        protocolVersion = builder.protocolVersion;
        // 3 is the 1-byte protocolVersion plus the 2-byte msgId; it does not depend on the values
        // set.
        packetLen = 3;
    }

    public DeviceInfoWithVersionRequestPacket() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends TLVHeaderPacket.Builder<DeviceInfoWithVersionRequestPacket, Builder> {

        private short msgId;
        private byte protocolVersion;

        private Builder() {

        }

        public Builder setMsgId(short val) {
            msgId = val;
            return this;
        }

        /**
         * 设置协议版本信息
         */
        public Builder setProtocalVersion(byte version) {
            // If this setter is never called, the version stays 0 in the built packet.
            this.protocolVersion = version;
            return this;
        }

        @Override
        public DeviceInfoWithVersionRequestPacket build() {
            return new DeviceInfoWithVersionRequestPacket(this);
        }
    }

}
