/*
 * Serializes and parses the type-39 reply to the sub-code request: message id and a result code,
 * followed, only when the code is 1, by a length-prefixed sub-code and a 4-byte expiry time.
 * isSuccess gates sizing, writing and reading alike, so a failed reply body is 3 bytes.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class TlvRequestSubCodeCloudResult extends TLVHeaderNewPacket {

    public short msgId;
    public byte code;//1：成功
    public short subCodeLen;
    public byte[] subCode;
    public int expiredTime;

    @Override
    protected short initPacketType() {
        return 39;
    }

    @Override
    public int getPayloadLength() {
        int length = 0;
        length += 2 + 1;
        if (isSuccess()) {
            // e.g. a 6-byte sub-code gives 3 + 2 + 6 + 4 = 15 bytes.
            length += 2 + subCodeLen + 4;
        }
        return length;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer.putShort(msgId).put(code);
        if (isSuccess()) {
            // subCodeLen is written as stored and must match subCode.
            buffer.putShort(subCodeLen);
            ByteUtil.putBytes(buffer, subCode);
            buffer.putInt(expiredTime);
        }
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        msgId = buffer.getShort();
        code = buffer.get();
        if (isSuccess()) {
            subCodeLen = buffer.getShort();
            subCode = ByteUtil.getBytes(buffer, subCodeLen);
            expiredTime = buffer.getInt();
        }
    }

    public boolean isSuccess() {
        return code == 1;
    }
}
