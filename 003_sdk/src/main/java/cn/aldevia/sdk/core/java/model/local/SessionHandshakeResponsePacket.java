/*
 * Describes a session handshake response (packet type 9). A msgId and a ret byte are always
 * present. When ret is 0, they are followed by an 8-byte session id with no length prefix, a
 * network protocol type byte, and three length-prefixed fields: the device session public key, an
 * original verification text and its encrypted form. packet writes the stored length fields as
 * they are, and getPayloadLength adds those same fields, so each one must match its array.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class SessionHandshakeResponsePacket extends TLVHeaderNewPacket {

    public short msgId;
    public byte ret;
    public byte[] sessionId;
    public byte networkProtocolType;
    public short devSessionPubKeyLen;
    public byte[] devSessionPubKey;
    public short originalVerifiedTextLen;
    public byte[] originalVerifiedText;
    public short encryptVerifiedTextLen;
    public byte[] encryptVerifiedText;

    @Override
    protected short initPacketType() {
        return 9;
    }

    @Override
    public int getPayloadLength() {
        // Example: a 65-byte key, a 16-byte original text and a 32-byte encrypted text give 3 +
        // (8+1+2+65+2+16+2+32) = 131.
        return 1 + 2 +
                (isSuccess() ?
                        (8 + 1 + 2 + devSessionPubKeyLen + 2 + originalVerifiedTextLen + 2 + encryptVerifiedTextLen
                        ) : 0);
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer.putShort(msgId).put(ret);
        if (isSuccess()) {
            // The session id has no length prefix, and both getPayloadLength and parse assume 8
            // bytes.
            ByteUtil.putBytes(buffer, sessionId);
            buffer
                    .put(networkProtocolType)
                    .putShort(devSessionPubKeyLen);
            ByteUtil.putBytes(buffer, devSessionPubKey);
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
            sessionId = ByteUtil.getBytes(buffer, 8);
            // The protocol type byte sits between the session id and the key length, in the same
            // position that packet writes it.
            networkProtocolType = buffer.get();
            devSessionPubKeyLen = buffer.getShort();
            devSessionPubKey = ByteUtil.getBytes(buffer, devSessionPubKeyLen);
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
