package cn.aldevia.sdk.core.java.local.packet;

/**
 * This has no Header, so its encoding is the bare body: sessionId, keyLength, key, type, ivLength,
 * iv.
 */
public class KeyPacket {
    public int sessionId;
    public short keyLength;
    public byte[] key;
    public byte type;
    public short ivLength;
    public byte[] iv;

    public KeyPacket() {

    }

    private KeyPacket(KeyPacketBuilder builder) {
        this.sessionId = builder.sessionId;
        this.key = builder.key;
        // Both lengths are derived from the arrays, and a null array gives 0. Unlike
        // PairingHandshakePacket, no flag decides whether key or IV is present.
        this.keyLength =(short) (key == null ? 0 : key.length);
        this.type = builder.type;
        this.iv = builder.iv;
        this.ivLength = (short)(iv == null ? 0 : iv.length);
    }
    public static KeyPacketBuilder newBuilder() {
        return new KeyPacketBuilder();
    }

    public static final class KeyPacketBuilder{
        private int sessionId;
        private byte[] key;
        private byte type;
        private byte[] iv;

        private KeyPacketBuilder() {

        }

        public KeyPacket build() {
            return new KeyPacket(this);
        }
        public KeyPacketBuilder type(byte type) {
            this.type = type;
            return this;
        }

        public KeyPacketBuilder key(byte[] key) {
            this.key = key;
            return this;
        }
        public KeyPacketBuilder sessionId(int sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public KeyPacketBuilder iv(byte[] iv) {
            this.iv = iv;
            return this;
        }


    }
}
