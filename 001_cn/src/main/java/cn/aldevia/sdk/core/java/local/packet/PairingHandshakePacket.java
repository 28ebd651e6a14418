/*
 * Holds one pairing handshake message and, when it is built through its builder, derives the
 * length fields and the body size from the arrays it was given. The builder collects the values,
 * and build() passes it to the private constructor. That constructor copies the values and
 * computes keyLength, ivLength, dataLength, payloadLength and packetLength.
 * PairingHandshakePacketEncoder then writes the fields in the documented order, with flag bits
 * 0x01 and 0x02 deciding whether key and iv are included.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.Header;

/**
 * Body layout written by PairingHandshakePacketEncoder: command, messageId, dataLength, data,
 * status, payloadLength, payload, flags, then keyLength and key only if flag bit 0x01 is set,
 * then ivLength and iv only if flag bit 0x02 is set.
 */
public class PairingHandshakePacket  extends Header {

    public int messageId;
    public short command;
    public byte flags;
    public byte[] key;
    public byte keyLength;
    public byte[] iv;
    public short ivLength;
    public byte[] data;
    public short dataLength;
    public byte status;
    public byte[] payload;
    public short payloadLength;

    /**
     * The fields of a packet made this way keep their defaults, and no lengths are derived, so the
     * caller must set the length fields to match the arrays before encoding.
     */
    public PairingHandshakePacket() {

    }

    private PairingHandshakePacket(PairingHandshakePacketBuilder builder) {
        super(builder);
        this.messageId = builder.messageId;
        this.command = builder.command;
        this.flags = builder.flags;
        this.key = builder.key;
        // A null array counts as length 0, here and for the lengths that follow.
        this.keyLength =(byte) (key == null ? 0 : key.length);
        this.iv = builder.iv;
        this.ivLength = (byte) (iv == null ? 0 : iv.length);
        this.data = builder.data;
        this.dataLength =(short)(data == null ? 0 : data.length);
        this.status = builder.status;

        this.payload = builder.payload;
        this.payloadLength = (short) (payload == null ? 0 : payload.length);
        // The 8 covers command (2), messageId (4) and dataLength (2), followed by data, status
        // (1), payloadLength (2), payload and flags (1). Bit 0x01 adds 1+keyLength and bit 0x02
        // adds 2+ivLength. Example: 4 data bytes, no payload, flags 0x01 and a 16-byte key give
        // 8+4+1+2+0+1+17 = 33.
        this.packetLength = (short) (8 + dataLength + 1 + 2 + payloadLength + 1 + (hasKey() ? 1 + keyLength : 0) + (hasIv() ? 2 + ivLength : 0));
    }

    /**
     * keyLength is set even when this bit is clear, but the key is then left out of the body size
     * (packetLength) and of the encoding.
     */
    public boolean hasKey() {
        return (flags & 0x01) != 0;
    }

    public boolean hasIv() {
        // This bit is independent of bit 0x01, so the key, the iv, both or neither may appear.
        return (flags & 0x02) != 0;
    }
    public static PairingHandshakePacketBuilder newBuilder() {
        return new PairingHandshakePacketBuilder();
    }

    public static final class PairingHandshakePacketBuilder extends Header.Builder<PairingHandshakePacket, PairingHandshakePacketBuilder> {

        private int messageId;
        private short command;
        private byte flags;
        private byte[] key;
        private byte[] iv;
        private byte[] payload;
        private byte[] data;
        private byte status;

        private PairingHandshakePacketBuilder() {

        }
        @Override
        public PairingHandshakePacket build() {
            return new PairingHandshakePacket(this);
        }

        public PairingHandshakePacketBuilder command(short command) {
            this.command = command;
            return this;
        }

        public PairingHandshakePacketBuilder flags(byte flags) {
            this.flags = flags;
            return this;
        }

        public PairingHandshakePacketBuilder key(byte[] key) {
            this.key = key;
            return this;
        }

        public PairingHandshakePacketBuilder iv(byte[] iv) {
            this.iv = iv;
            return this;
        }

        public PairingHandshakePacketBuilder messageId(int messageId) {
            this.messageId = messageId;
            return this;
        }

        public PairingHandshakePacketBuilder data(byte[] data) {
            this.data = data;
            return this;
        }

        public PairingHandshakePacketBuilder status(byte status) {
            this.status = status;
            return this;
        }
        public PairingHandshakePacketBuilder  payload(byte[] payload) {
            this.payload = payload;
            return this;
        }

    }
}
