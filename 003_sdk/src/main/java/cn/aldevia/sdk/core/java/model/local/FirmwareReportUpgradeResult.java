/*
 * Carries a firmware upgrade result as a bare body with no packet header of its own: result code,
 * firmware type, mod, current and original versions, identify code and a length-prefixed task id.
 * It implements PacketAction and ParseAction directly, so getPacketLength equals the payload
 * length. packet and parse touch only these fields, in the same order.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.PacketAction;
import cn.aldevia.sdk.core.java.model.ParseAction;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class FirmwareReportUpgradeResult implements PacketAction, ParseAction {
    /**
     * Failure values 1 to 9 for code; isSuccess treats 0 as success.
     */
    public static final byte CODE_FAIL_UNKNOWN = 1;
    public static final byte CODE_FAIL_DOWNLOAD_FIRMWARE = 2;
    public static final byte CODE_FAIL_VERIFY_FIRMWARE = 3;
    public static final byte CODE_FAIL_FIRMWARE_SIZE_EXCEED_LIMIT = 4;
    public static final byte CODE_FAIL_MCU_UPGRADE = 5;
    public static final byte CODE_FAIL_WIFI_UPGRADE = 6;
    public static final byte CODE_FAIL_TARGET_FIRMWARE_VERSION_NOT_MATCH = 7;
    public static final byte CODE_FAIL_TARGET_FIRMWARE_TYPE_NOT_MATCH = 8;
    public static final byte CODE_FAIL_TARGET_FIRMWARE_IDENTIFY_NOT_MATCH = 9;

    public byte code;
    public byte firmwareType;
    public byte mod;
    public short currentVersion;
    public short originalVersion;
    public int identifyCode;
    /**
     * Written as stored and not derived from taskId, so it must be set to taskId's length before
     * packet.
     */
    public short taskIdLen;
    public byte[] taskId;

    @Override
    public int getPayloadLength() {
        int length = 0;
        length += 1;//code
        length += 1;//firmwareType
        length += 1;//mod
        length += 2;//currentVersion
        length += 2;//originalVersion
        length += 4;//identifyCode
        length += 2;//taskIdLen
        // Counts the actual taskId bytes rather than taskIdLen; e.g. a 10-byte task id gives 13 +
        // 10 = 23.
        length += ByteUtil.getBytesLength(taskId);
        return length;
    }

    @Override
    public int getPacketLength() {
        return getPayloadLength();
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        buffer.put(code)
                .put(firmwareType)
                .put(mod)
                .putShort(currentVersion)
                .putShort(originalVersion)
                .putInt(identifyCode)
                .putShort(taskIdLen);
        ByteUtil.putBytes(buffer, taskId);
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        code = buffer.get();
        firmwareType = buffer.get();
        mod = buffer.get();
        currentVersion = buffer.getShort();
        originalVersion = buffer.getShort();
        identifyCode = buffer.getInt();
        taskIdLen = buffer.getShort();
        // The length read from the buffer sizes the task id read.
        taskId = ByteUtil.getBytes(buffer, taskIdLen);
    }

    public boolean isSuccess() {
        return code == 0;
    }

}
