/*
 * Builds an encrypted sub code TLV. The setters collect a payload, a key, flags and an optional
 * sequence. encrypt() then writes them into a buffer and stores the result of AESHelper.encrypt in
 * encryptedData. getHeaderLength counts encryptedData, so encrypt() must run after all the setters
 * and before the length is taken.
 */
package cn.aldevia.sdk.core.java.packet.tlv;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.encrypt.AESHelper;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

/**
 * send encrypted sub code (0x0005)
 */

public class TlvEncryptedSubCode extends TlvHeader {

    public short subCode;
    public byte[] encryptedData;

    public byte ivLength;
    public byte[] payload;
    public byte flags;
    public byte keyLength;
    public byte[] key;
    public short sequence;

    public byte[] md5Key;

    @Override
    public int getHeaderLength() {
        // For example, 32 encrypted bytes give 4 + 2 + 32 = 38.
        return super.getHeaderLength() + 2 + ByteUtil.getBytesLength(encryptedData);
    }

    public TlvEncryptedSubCode setSubCode(short subCode) {
        this.subCode = subCode;
        // The sub code's bytes from ByteUtil.shortToByte become the payload, replacing any earlier
        // setPayload.
        setPayload(ByteUtil.shortToByte(this.subCode));
        return this;
    }

    public TlvEncryptedSubCode setPayload(byte[] payload) {
        this.payload = payload;
        // The length is held in one signed byte, so the payload must stay within 127 bytes to be
        // described correctly.
        ivLength = (byte) ByteUtil.getBytesLength(payload);
        return this;
    }

    public TlvEncryptedSubCode setKey(byte[] key) {
        this.key = key;
        keyLength = (byte) ByteUtil.getBytesLength(key);
        return this;
    }

    public TlvEncryptedSubCode setMd5Key(byte[] md5Key) {
        this.md5Key = md5Key;
        return this;
    }

    public TlvEncryptedSubCode setSequence(short sequence) {
        // Bit 0 of flags tells encrypt() to append the 2-byte sequence; nothing here clears it
        // again.
        this.flags = ByteUtil.setBit(this.flags, 0, true);
        this.sequence = sequence;
        return this;
    }

    public TlvEncryptedSubCode asSubCodeRequest() {
        setCommandId(ProtocolConstant.XLINK_PACKET_TYPE_LOCAL_SEND_SUBCODE);
        return (TlvEncryptedSubCode) super.self();
    }

    public void encrypt() throws GeneralSecurityException {
        // Layout: a length byte, the payload, a flags byte, a key length byte and the key. A
        // 2-byte payload, a 16-byte key and a sequence give 1 + 2 + 1 + 1 + 16 + 2 = 23.
        int length = 1 + ivLength + 1 + 1 + keyLength;
        if (hasSequence()) {
            length += 2;
        }
        ByteBuffer buffer = ByteBuffer.allocate(length);
        // payload and key must be set and match ivLength and keyLength. Otherwise the fixed-size
        // buffer throws on put.
        buffer.put(ivLength)
                .put(payload)
                .put(flags)
                .put(keyLength)
                .put(key);
        if ((flags & 0x01) > 0) {
            buffer.putShort(sequence);
        }
        byte[] bufferValue = buffer.array();
        // The key handed to AESHelper.encrypt is ByteUtil.digestMD5 of md5Key, so setMd5Key must
        // be called first.
        encryptedData = AESHelper.encrypt(bufferValue, ByteUtil.digestMD5(md5Key));
    }

    public boolean hasSequence() {
        return (flags & 0x01) > 0;
    }

    @Override
    public TlvHeader self() {
        return asSubCodeRequest();
    }
}
