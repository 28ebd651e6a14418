/*
 * Packet of type 0x29 holding a code, a device id and a length-prefixed sub code. A pairing id and
 * a length-prefixed pairing key follow only when the code is 1.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class SubCodeStatePacket extends TLVHeaderNewPacket {

    public byte code;
    public int deviceId;

    public short subCodeLen;
    public byte[] subCode;

    public short pairingId;
    public short pairingKeyLen;
    public byte[] pairingKey;

    @Override
    protected short initPacketType() {
        return 0x29;
    }

    @Override
    public int getPayloadLength() {
        // code, deviceId and subCodeLen take 1 + 4 + 2 = 7, and success adds the two pairing
        // shorts and the key. For example, subCodeLen 8 and pairingKeyLen 16 give 15 + 20 = 35.
        int length = 7 + subCodeLen;
        if (isSuccess()) {
            length += 4 + pairingKeyLen;
        }
        return length;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);

        buffer.put(code)
                .putInt(deviceId)
                .putShort(subCodeLen);
        ByteUtil.putBytes(buffer, subCode);

        if (isSuccess()) {
            buffer.putShort(pairingId);
            buffer.putShort(pairingKeyLen);
            ByteUtil.putBytes(buffer, pairingKey);
        }
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        code = buffer.get();
        deviceId = buffer.getInt();

        subCodeLen = buffer.getShort();
        subCode = ByteUtil.getBytes(buffer, subCodeLen);

        // Success is tested on the code as read, before the adjustment below.
        if (isSuccess()) {
            pairingId = buffer.getShort();
            pairingKeyLen = buffer.getShort();
            pairingKey = ByteUtil.getBytes(buffer, pairingKeyLen);
        }

        // The byte is signed, so only values 100 to 127 qualify; for example, 105 becomes 55.
        if (code >= 100) {
            code -= 50;
        }
    }

    public boolean isSuccess() {
        return code == 0x01;
    }
}
