/*
 * Builds a device-info request that carries only a message id. Builder collects the id, and
 * build() passes it to the private constructor, which fixes the packet length.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class DeviceInfoRequestPacket extends TLVHeaderPacket {

    public short msgId;

    private DeviceInfoRequestPacket(Builder builder) {
        super(builder);
        msgId = builder.msgId;
        // Fixed at 2, the size of the short msgId, whatever id is set.
        packetLen = 2;
    }

    /**
     * Leaves every field at its default, so packetLen is not set here.
     */
    public DeviceInfoRequestPacket() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends TLVHeaderPacket.Builder<DeviceInfoRequestPacket, Builder> {

        private short msgId;

        private Builder() {

        }

        public Builder setMsgId(short val) {
            msgId = val;
            return this;
        }

        @Override
        public DeviceInfoRequestPacket build() {
            return new DeviceInfoRequestPacket(this);
        }
    }

}
