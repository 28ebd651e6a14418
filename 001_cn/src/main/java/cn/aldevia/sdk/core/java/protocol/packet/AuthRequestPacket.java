/*
 * Holds the fields of an authentication request and builds it through a fluent Builder whose
 * message type is fixed to the cloud-subscription constant. The private constructor copies the
 * builder's values and derives both length fields from the array lengths. It then sets
 * packetLength to the body size that AuthRequestPacketEncoder writes after the header, counting a
 * 4-byte ticket slot.
 */
package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.core.java.packet.Header;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;

/**
 * 认证请求数据包
 */
public class AuthRequestPacket extends Header {

    public short messageId;
    public short productIdLength;
    public byte[] productId;
    public short macLength;
    public byte[] mac;
    public byte[] ticket;

    @SuppressWarnings("unused")
    public AuthRequestPacket() {

    }

    private AuthRequestPacket(Builder builder) {
        super(builder);
        mac = builder.mac;
        // mac and productId must both be set before build(), because a null array throws
        // NullPointerException here. Each length is cast to short, so an array longer than 32767
        // bytes wraps to a negative value.
        macLength = (short) mac.length;
        productId = builder.productId;
        productIdLength = (short) productId.length;
        messageId = builder.messageId;
        ticket = builder.ticket;
        // 4 covers the messageId and productIdLength shorts, 2 covers macLength and the last 4 is
        // the ticket slot. With a 6-byte mac and an 8-byte productId this gives 4+6+2+8+4 = 24.
        packetLength = (short) (4 + macLength
                + 2 + productIdLength
                + 4);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends Header.Builder<AuthRequestPacket, Builder> {

        private byte[] mac;
        private byte[] productId;
        private short messageId;
        public byte[] ticket;

        private Builder() {
            // Every auth request gets this message type, so callers never set it themselves.
            setMsgType(ProtocolConstant.PACKET_TYPE_CLOUD_SUBSCRIPTION);
        }

        public Builder setMac(byte[] mac) {
            this.mac = mac;
            return this;
        }

        public Builder setProductId(byte[] productId) {
            this.productId = productId;
            return this;
        }

        public Builder setMessageId(short messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setTicket(byte[] ticket) {
            this.ticket = ticket;
            return this;
        }

        @Override
        public AuthRequestPacket build() {
            return new AuthRequestPacket(this);
        }
    }
}
