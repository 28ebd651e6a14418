/*
 * Builds the pairing handshake request. The builder gathers the timestamp, message id, option
 * bits, optional ticket and pin code, the DH parameters and a public key. The private constructor
 * derives every length field from the arrays and sums the packet length. The option bits alone
 * decide whether the ticket and pin code are counted, so they must agree with the arrays supplied.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class PairingHandshakeRequestPacket extends TLVHeaderPacket {

    public int timestamp;
    public short msgId;
    /**
     * bit0: 带ticket
     * bit1: 带pin code
     */
    public byte pairingOption;
    public byte ticketLen;
    public byte[] ticket;
    public short pinCodeLen;
    public byte[] pinCode;
    public short dhPLen;
    public byte[] dhP;
    public byte dhG;
    public short pubKeyLen;
    public byte[] pubKey;


    private PairingHandshakeRequestPacket(Builder builder) {
        super(builder);
        timestamp = builder.timestamp;
        msgId = builder.msgId;
        pairingOption = builder.pairingOption;
        ticket = builder.ticket;
        // A null array gives length 0. Lengths come only from the arrays, so the builder has no
        // length setters.
        ticketLen = (byte) (ticket == null ? 0 : ticket.length);
        pinCode = builder.pinCode;
        pinCodeLen = (byte) (pinCode == null ? 0 : pinCode.length);
        dhP = builder.dhP;
        dhPLen = (short) (builder.dhP == null ? 0 : builder.dhP.length);
        dhG = builder.dhG;
        pubKey = builder.pubKey;
        pubKeyLen = (short) (pubKey == null ? 0 : pubKey.length);
        // Ticket and pin code sizes are added only when their option bits are set, whatever arrays
        // were given. Example: option 3, a 16-byte ticket, a 6-byte pin, a 128-byte dhP and a
        // 128-byte pubKey give 8+128+1+2+128+1+17+8 = 293.
        packetLen = (short) (8
                +dhPLen
                +1/*dhG len*/
                +2/*pk len*/
                +pubKeyLen
                +1
                +(hasTicket()?(1+ticketLen):0)
                +(hasPinCode()?(2+pinCodeLen):0)
        );
    }

    /**
     * Bit 0 of pairingOption; decides whether the ticket is counted in packetLen.
     */
    public boolean hasTicket() {
        return (pairingOption & 1) != 0;
    }

    /**
     * Bit 1 of pairingOption; decides whether the pin code is counted in packetLen.
     */
    public boolean hasPinCode() {
        return (pairingOption & 1<<1) != 0;
    }


    public PairingHandshakeRequestPacket() {
    }

	public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends TLVHeaderPacket.Builder<PairingHandshakeRequestPacket, Builder> {

        private int timestamp;
        private short msgId;
        private byte pairingOption;
        private byte[] ticket;
        private byte[] pinCode;
        private byte[] pubKey;
        private byte[] dhP;
        private byte dhG;

        private Builder() {

        }

        @Override
        public PairingHandshakeRequestPacket build() {
            return new PairingHandshakeRequestPacket(this);
        }

        public Builder setMsgId(short msgId) {
            this.msgId = msgId;
            return this;
        }

        public Builder setPairingOption(byte val) {
            pairingOption = val;
            return this;
        }

        public Builder setTicket(byte[] val) {
            ticket = val;
            return this;
        }

        public Builder setPinCode(byte[] val) {
            pinCode = val;
            return this;
        }

        public Builder setTimestamp(int timestamp) {
            this.timestamp = timestamp;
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

        public Builder setAppPairingHandshakePubKey(byte[] val) {
            pubKey = val;
            return this;
        }
    }

}
