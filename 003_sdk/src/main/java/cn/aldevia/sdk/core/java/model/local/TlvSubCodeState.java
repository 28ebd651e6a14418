/*
 * Describes the sub-code state TLV packet, type 7. It has a message id and a status code. When the
 * code is 1, a 2-byte length and the sub-code bytes follow. The field order in getPayloadLength,
 * packet and parse is the same.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class TlvSubCodeState extends TLVHeaderNewPacket {
    public short msgId;
    public byte code;
    public short subCodeLen;
    public byte[] subCode;

    @Override
    protected short initPacketType() {
        return 0x07;
    }

    @Override
    public int getPayloadLength() {
        // The 3 fixed bytes are msgId (2) and code (1). On success, 2 bytes of subCodeLen and the
        // sub-code bytes are added.
        int superLen = 3;
        if (isSuccess()) {
            superLen += 2 + ByteUtil.getBytesLength(subCode);
        }
        return superLen;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer.putShort(msgId);
        buffer.put(code);
        if (isSuccess()) {
            // subCodeLen is written as stored, not recomputed from subCode, so whoever sets
            // subCode must set the matching length.
            buffer.putShort(subCodeLen);
            ByteUtil.putBytes(buffer, subCode);
        }
    }

    @Override
    public void parse(@NotNull ByteBuffer packet) {
        super.parse(packet);
        msgId = packet.getShort();
        code = packet.get();
        if (isSuccess()) {
            subCodeLen = packet.getShort();
            subCode = ByteUtil.getBytes(packet, subCodeLen);
        }
    }

    public boolean isSuccess() {
        return code == 1;
    }
}
