package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.core.java.packet.Header;

/**
 * 认证请求数据包
 */
public class AuthRequestPacket extends Header {

    public short messageId;
    public short keyLength;
    public byte[] key;
    public short nonceLength;
    public byte[] nonce;
    public byte[] signature;

    @SuppressWarnings("unused")
    public AuthRequestPacket() {

    }

    private AuthRequestPacket(Builder builder) {
        super(builder);
        nonce = builder.nonce;
        nonceLength = (short) nonce.length;
        key = builder.key;
        keyLength = (short) key.length;
        messageId = builder.messageId;
        signature = builder.signature;
        packetLength = (short) (4 + nonceLength
                + 2 + keyLength
                + 4);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends Header.Builder<AuthRequestPacket, Builder> {

        private byte[] nonce;
        private byte[] key;
        private short messageId;
        public byte[] signature;

        private Builder() {
            setMsgType((short) 15);
        }

        public Builder setNonce(byte[] nonce) {
            this.nonce = nonce;
            return this;
        }

        public Builder setKey(byte[] key) {
            this.key = key;
            return this;
        }

        public Builder setMessageId(short messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setSignature(byte[] signature) {
            this.signature = signature;
            return this;
        }

        @Override
        public AuthRequestPacket build() {
            return new AuthRequestPacket(this);
        }
    }
}
