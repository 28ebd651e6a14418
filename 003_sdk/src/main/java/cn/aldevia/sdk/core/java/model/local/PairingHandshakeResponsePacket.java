/*
 * Describes a pairing handshake response (packet type 4). A msgId and a ret byte are always
 * present. When ret is 0, they are followed by an 8-byte pairing session id with no length prefix,
 * then three length-prefixed fields: the device public key, an original verification text and its
 * encrypted form. The length fields are written as stored, not derived from the arrays, so each
 * must be set to match its array before packet is called.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class PairingHandshakeResponsePacket extends TLVHeaderNewPacket {

    public short msgId;
    public byte ret;
    public byte[] pairingSessionId; //8 bytes
    public short devPairingHandshakePubKeyLen;
    public byte[] devPairingHandshakePubKey;
    public short originalVerifiedTextLen;
    public byte[] originalVerifiedText;
    public short encryptVerifiedTextLen;
    public byte[] encryptVerifiedText;

    @Override
    protected short initPacketType() {
        return 4;
    }

    @Override
    public int getPayloadLength() {
        // The session id is counted as a fixed 8 bytes. Example: a 65-byte key and 16-byte
        // original and encrypted texts give 3 + (8+2+65+2+16+2+16) = 114.
        return 1 + 2 +
                (isSuccess() ?
                        (8 + 2 + devPairingHandshakePubKeyLen + 2 + originalVerifiedTextLen + 2 + encryptVerifiedTextLen)
                        : 0);
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer.putShort(msgId).put(ret);
        if (isSuccess()) {
            // No length is written here, so the array must hold exactly 8 bytes for the frame to
            // agree with getPayloadLength and with parse.
            ByteUtil.putBytes(buffer, pairingSessionId);
            buffer.putShort(devPairingHandshakePubKeyLen);
            ByteUtil.putBytes(buffer, devPairingHandshakePubKey);
            buffer.putShort(originalVerifiedTextLen);
            ByteUtil.putBytes(buffer, originalVerifiedText);
            buffer.putShort(encryptVerifiedTextLen);
            ByteUtil.putBytes(buffer, encryptVerifiedText);
        }
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        msgId = buffer.getShort();
        ret = buffer.get();
        if (isSuccess()) {
            // Reads exactly 8 bytes, matching the fixed size counted in getPayloadLength.
            pairingSessionId = ByteUtil.getBytes(buffer, 8);
            devPairingHandshakePubKeyLen = buffer.getShort();
            devPairingHandshakePubKey = ByteUtil.getBytes(buffer, devPairingHandshakePubKeyLen);
            // The two text lengths use getShortIfBufferExist, while the key length just above uses
            // a plain getShort. The texts are read in the same order that packet writes them.
            originalVerifiedTextLen = ByteUtil.getShortIfBufferExist(buffer);
            originalVerifiedText = ByteUtil.getBytes(buffer, originalVerifiedTextLen);
            encryptVerifiedTextLen = ByteUtil.getShortIfBufferExist(buffer);
            encryptVerifiedText = ByteUtil.getBytes(buffer, encryptVerifiedTextLen);
        }
    }

    public boolean isSuccess() {
        return ret == 0;
    }
}
