package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * Describes the final pairing response (packet type 6). A msgId and a ret byte are always present.
 * When ret is 0, they are followed by a device type byte, a two-byte firmware version, a two-byte
 * pairing id and a length-prefixed signature. ret value 0 is RESULT_CODE_NORMAL, and
 * RESULT_CODE_REACH_LIMIT is one of the codes that leaves the body at three bytes.
 */
public class PairingResponsePacket extends TLVHeaderNewPacket {
    /**
     * 结果码 - 配对成功
     */
    public static final int RESULT_CODE_NORMAL = 0;
    /**
     * 结果码 - 超出数量限制
     */
    public static final int RESULT_CODE_REACH_LIMIT = 1;
    public short msgId;
    public byte ret;
    public byte deviceType;
    public short firmwareVersion;
    public short pairingId;
    public short pairingSignatureLen;
    public byte[] pairingSignature;

    @Override
    protected short initPacketType() {
        return 6;
    }

    @Override
    public int getPayloadLength() {
        // Example: a 64-byte signature gives 3 + (1+2+2+2+64) = 74 bytes. A failed result gives 3.
        return 1 + 2 + (isSuccess() ? (1 + 2 + 2 + 2 + pairingSignatureLen) : 0);
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer.putShort(msgId).put(ret);
        if (isSuccess()) {
            buffer
                    .put(deviceType)
                    .putShort(firmwareVersion)
                    .putShort(pairingId)
                    .putShort(pairingSignatureLen);
            // pairingSignatureLen is written as stored, so it must equal the signature array's
            // length to keep the frame and the count in getPayloadLength consistent.
            ByteUtil.putBytes(buffer, pairingSignature);
        }
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        msgId = buffer.getShort();
        ret = buffer.get();
        if (isSuccess()) {
            deviceType = buffer.get();
            firmwareVersion = buffer.getShort();
            pairingId = buffer.getShort();
            pairingSignatureLen = buffer.getShort();
            pairingSignature = ByteUtil.getBytes(buffer, pairingSignatureLen);
        }
    }

    public boolean isSuccess() {
        return ret == 0;
    }
}
