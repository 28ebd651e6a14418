package cn.aldevia.sdk.core.java.local.packet;

/**
 * This has no Header, so its encoding is the bare body: sessionId, dhPLength, dhP, dhG,
 * publicKeyLength, publicKey.
 */
public class KeyPacket {
    public int sessionId;
    public short dhPLength;
    public byte[] dhP;
    public byte dhG;
    public short publicKeyLength;
    public byte[] publicKey;

    public KeyPacket() {

    }

    private KeyPacket(KeyPacketBuilder builder) {
        this.sessionId = builder.sessionId;
        this.dhP = builder.dhP;
        // Both lengths are derived from the arrays, and a null array gives 0. Unlike
        // PairingHandshakePacket, no flag decides whether dhP or publicKey is present.
        this.dhPLength =(short) (dhP == null ? 0 : dhP.length);
        this.dhG = builder.dhG;
        this.publicKey = builder.publicKey;
        this.publicKeyLength = (short)(publicKey == null ? 0 : publicKey.length);
    }
    public static KeyPacketBuilder newBuilder() {
        return new KeyPacketBuilder();
    }

    public static final class KeyPacketBuilder{
        private int sessionId;
        private byte[] dhP;
        private byte dhG;
        private byte[] publicKey;

        private KeyPacketBuilder() {

        }

        public KeyPacket build() {
            return new KeyPacket(this);
        }
        public KeyPacketBuilder dhG(byte dhG) {
            this.dhG = dhG;
            return this;
        }

        public KeyPacketBuilder dhP(byte[] dhP) {
            this.dhP = dhP;
            return this;
        }
        public KeyPacketBuilder sessionId(int sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public KeyPacketBuilder publicKey(byte[] publicKey) {
            this.publicKey = publicKey;
            return this;
        }


    }
}
