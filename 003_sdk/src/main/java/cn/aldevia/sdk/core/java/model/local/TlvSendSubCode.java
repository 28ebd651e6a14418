/*
 * Describes a TLV packet of type 5 that sends a sub-code. On the wire it is msgId followed by an
 * encrypted payload. The setters fill the plain fields. The first call to getPayloadLength packs
 * them and encrypts them with AES, keyed by the MD5 digest of pinCode, and keeps the result in
 * payload. After that the cached payload is used and later setter changes do not alter it. parse
 * stores the received payload without decrypting it.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.encrypt.AESHelper;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import org.jetbrains.annotations.NotNull;

public class TlvSendSubCode extends TLVHeaderNewPacket {

    public short msgId;
    public byte[] payload;

    // encrypt list
    public byte verifiedTextLen;
    public byte[] verifiedText;
    public byte flag;
    public byte subCodeLen;
    public byte[] subCode;
    public short expiredTime;
    public byte[] pinCode;


    @Override
    protected short initPacketType() {
        return 0x05;
    }

    @Override
    public int getPayloadLength() {
        // The encrypted payload is built here as a side effect, so its length is known before
        // packing.
        buildEncryptedPayload();
        return 2 + ByteUtil.getBytesLength(payload);
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer.putShort(msgId);
        // The cached payload is written as is. This method does not build it.
        ByteUtil.putBytes(buffer, payload);
    }

    @Override
    public void parse(@NotNull ByteBuffer packet) {
        super.parse(packet);
        msgId = packet.getShort();
        // All remaining bytes are kept as the still-encrypted payload.
        payload = ByteUtil.getBytes(packet);
    }

    public TlvSendSubCode setMsgId(short msgId) {
        this.msgId = msgId;
        // The verified text is derived from msgId, so calling setMsgId replaces any earlier
        // verified text.
        setVerifiedText(ByteUtil.shortToByte(this.msgId));
        return this;
    }

    public TlvSendSubCode setVerifiedText(@NotNull byte[] verifiedText) {
        this.verifiedText = verifiedText;
        // The length is narrowed to a byte, because it is stored as a single byte in the
        // plaintext.
        this.verifiedTextLen = (byte) ByteUtil.getBytesLength(verifiedText);
        return this;
    }

    public TlvSendSubCode setSubCode(@NotNull byte[] subCode) {
        this.subCode = subCode;
        this.subCodeLen = (byte) ByteUtil.getBytesLength(subCode);
        return this;
    }

    public TlvSendSubCode setExpiredTime(short expiredTime) {
        // Bit 0 of flag records that an expiry time is present. Once set, it is not cleared by
        // this class.
        this.flag = ByteUtil.setBit(this.flag, 0, true);
        this.expiredTime = expiredTime;
        return this;
    }

    public TlvSendSubCode setPinCode(@NotNull byte[] pinCode) {
        this.pinCode = pinCode;
        return this;
    }

    private void buildEncryptedPayload() {
        try {
            // Encryption runs only while payload is null, which makes repeated getPayloadLength
            // calls cheap and stable.
            if (payload == null){
                // Plaintext layout: verifiedTextLen (1), verifiedText, flag (1), subCodeLen (1),
                // subCode, and optionally expiredTime (2). For example, a 2-byte verified text and
                // a 6-byte sub-code with an expiry give 1+2+1+1+6+2 = 13 bytes.
                int len = 1 + verifiedTextLen + 1 + 1 + subCodeLen;
                if (hasExpiredTime()) {
                    len += 2; // expiredTime;
                }

                ByteBuffer buffer = ByteBuffer.allocate(len);
                buffer.put(verifiedTextLen).put(verifiedText).put(flag).put(subCodeLen).put(subCode);
                if ((flag & 0x01) > 0) {
                    buffer.putShort(expiredTime);
                }
                payload = AESHelper.encrypt(buffer.array(), ByteUtil.digestMD5(pinCode));
            }
        } catch (GeneralSecurityException e) {
            // Crypto failures are rethrown unchecked, so they surface from getPayloadLength.
            throw new RuntimeException(e);
        }
    }

    public boolean hasExpiredTime() {
        return (flag & 0x01) > 0;
    }
}
