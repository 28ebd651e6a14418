/*
 * Holds the values for session handshake authentication: a timestamp, DH parameters and a public
 * key. Unlike the other packets here, it does not extend TLVHeaderPacket and has no packet length.
 * The builder gathers the values, and the private constructor derives the two length fields from
 * the arrays.
 */
package cn.aldevia.sdk.core.java.model.local;

public class SessionHandshakeAuthPacket {

    public int timestamp;
    public short dhPLen;
    public byte[] dhP;
    public byte dhG;
    public short pubKeyLen;
    public byte[] pubKey;

    public SessionHandshakeAuthPacket() {
    }

    private SessionHandshakeAuthPacket(Builder builder) {
        timestamp = builder.timestamp;
        dhP = builder.dhP;
        // A null array gives 0, and a length past 32767 wraps in the short cast. dhG is a single
        // byte and has no length field.
        dhPLen = (short) (builder.dhP == null ? 0 : builder.dhP.length);
        dhG = builder.dhG;
        pubKey = builder.pubKey;
        pubKeyLen = (short) (pubKey == null ? 0 : pubKey.length);
    }

	public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private int timestamp;
        private byte[] pubKey;
        private byte[] dhP;
        private byte dhG;

        private Builder() {

        }

        public SessionHandshakeAuthPacket build() {
            return new SessionHandshakeAuthPacket(this);
        }

        public Builder setTimestamp(int val) {
            timestamp = val;
            return this;
        }

        public Builder setDHParamP(byte[] val) {
            dhP = val;
            return this;
        }

        public Builder setDHParamG(byte val) {
            dhG = val;
            return this;
        }

        public Builder setAppSessionPubKey(byte[] val) {
            pubKey = val;
            return this;
        }
    }
}
