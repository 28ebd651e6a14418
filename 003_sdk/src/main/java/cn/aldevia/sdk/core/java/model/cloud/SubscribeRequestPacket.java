/*
 * Models a subscription request made of a product id, a MAC, a message id, a ticket, a pairing id
 * and a pairing key. The Builder presets the cloud-subscription packet type and collects the
 * fields. The private constructor copies them, derives each length field from the array it covers,
 * and sums a fixed body length.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;

public class SubscribeRequestPacket extends TLVHeaderPacket {

    public short pidLen;
    public byte[] pid;
    public short macLen;
    public byte[] mac;
    public short msgId;
    public byte[] ticket;
    public short pairingId;
    public short pairingKeyLen;
    public byte[] pairingKey;

    public SubscribeRequestPacket() {
    }

    private SubscribeRequestPacket(Builder builder) {
        super(builder);
        this.pid = builder.pid;
        // pid must be set before build(), or pid.length throws NullPointerException. mac below has
        // the same requirement.
        this.pidLen = (short) pid.length;

        this.mac = builder.mac;
        this.macLen = (short) mac.length;

        this.msgId = builder.msgId;

        this.ticket = builder.ticket;

        this.pairingId = builder.pairingId;

        this.pairingKey = builder.pairingKey;
        // The length is taken from the builder's key through ByteUtil and is stored as a short.
        this.pairingKeyLen = ByteUtil.getBytesLengthForShort(builder.pairingKey);

        // Sums fixed field widths with the variable lengths. For an 8-byte pid, a 6-byte mac and a
        // 16-byte key: 4+8+2+6+4+2+2+16 = 44.
        this.packetLen = (short) (4 + pidLen + 2 + macLen + 4 + 2 + 2 + pairingKeyLen);
    }

    public static Builder newBuilder() {
        return new SubscribeRequestPacket.Builder();
    }

    public static final class Builder extends TLVHeaderPacket.Builder<SubscribeRequestPacket, Builder> {
        private byte[] pid;
        private byte[] mac;
        private short msgId;

        public byte[] ticket;
        public short pairingId;
        public byte[] pairingKey;

        private Builder() {
            // Presets the packet type so that callers do not need to set it.
            setPacketType(ProtocolConstant.PACKET_TYPE_CLOUD_SUBSCRIPTION);
        }

        public Builder setPid(byte[] pid) {
            this.pid = pid;
            return this;
        }

        public Builder setMac(byte[] mac) {
            this.mac = mac;
            return this;
        }

        public Builder setMsgId(short msgId) {
            this.msgId = msgId;
            return this;
        }

        public Builder setTicket(byte[] ticket) {
            this.ticket = ticket;
            return this;
        }

        public Builder setPairingId(short pairingId) {
            this.pairingId = pairingId;
            return this;
        }

        public Builder setPairingKey(byte[] pairingKey) {
            this.pairingKey = pairingKey;
            return this;
        }

        @Override
        public SubscribeRequestPacket build() {
            return new SubscribeRequestPacket(this);
        }

    }

}
