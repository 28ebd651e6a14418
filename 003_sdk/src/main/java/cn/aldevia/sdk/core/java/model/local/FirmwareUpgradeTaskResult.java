/*
 * Describes the reply to a firmware upgrade query. It always starts with a result code byte, and
 * the task fields follow only when that code is the success value 1. getPayloadLength, packet and
 * parse all branch on isSuccess, so a reply with any other code is a single byte. Each
 * variable-length byte array is sent after a two-byte length field. The setters for these arrays
 * fill in that length field from the array, which keeps the written prefix in step with the bytes
 * that follow it.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.PacketAction;
import cn.aldevia.sdk.core.java.model.ParseAction;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class FirmwareUpgradeTaskResult implements PacketAction, ParseAction {
    /**
     * 返回状态码 成功
     */
    public static final byte FIRMWARE_RESULT_CODE_CHECK_VERSION_SUCCESS = 1;
    /**
     * 返回状态码 失败 未知固件类型
     */
    public static final byte FIRMWARE_RESULT_CODE_CHECK_VERSION_UNKNOWN_TYPE = 2;
    /**
     * 返回状态码 失败 设备不存在
     */
    public static final byte FIRMWARE_RESULT_CODE_CHECK_VERSION_DEIVCE_NOT_EXIST = 3;
    /**
     * 返回状态码 失败 无升级任务
     */
    public static final byte FIRMWARE_RESULT_CODE_CHECK_VERSION_NO_TASK = 4;
    /**
     * Must be set before getPayloadLength or packet is called, because it decides whether any
     * field after it is sized or written.
     */
    public byte code;
    public byte firmwareType;
    public short currentVersion;
    public int identifyCode;
    /**
     * This is the prefix written before taskId. setTaskId derives it from the array, whereas
     * getPayloadLength measures the array itself, so setting the field directly can make the two
     * disagree.
     */
    public short taskIdLen;
    public byte[] taskId;
    public short targetVersion;
    public short fileMd5Len;
    public byte[] fileMd5;
    public short downloadUrlLen;
    public byte[] downloadUrl;
    public int fileSize;

    @Override
    public int getPayloadLength() {
        // The array lengths are measured from the arrays themselves. Example: on success with a
        // 16-byte taskId, a 16-byte fileMd5 and a 40-byte downloadUrl, the fixed parts add up to
        // 1+1+2+4+2+2+2+2+4 = 20, plus 72 array bytes, for 92. Any other code gives 1.
        return 1 + (isSuccess() ? (1 + 2 + 4 + 2 + ByteUtil.getBytesLength(taskId) + 2 + 2 + ByteUtil.getBytesLength(fileMd5) + 2 + ByteUtil.getBytesLength(downloadUrl) + 4) : 0);
    }

    @Override
    public int getPacketLength() {
        return getPayloadLength();
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        buffer.put(code);
        if (isSuccess()) {
            buffer
                    .put(firmwareType)
                    .putShort(currentVersion)
                    .putInt(identifyCode)
                    .putShort(taskIdLen);
            // The taskId bytes follow their length prefix directly, with no padding.
            ByteUtil.putBytes(buffer, taskId);
            buffer
                    .putShort(targetVersion)
                    .putShort(fileMd5Len);
            ByteUtil.putBytes(buffer, fileMd5);
            buffer.putShort(downloadUrlLen);
            ByteUtil.putBytes(buffer, downloadUrl);
            buffer.putInt(fileSize);
        }
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        code = buffer.get();
        if (isSuccess()) {
            firmwareType = buffer.get();
            currentVersion = buffer.getShort();
            identifyCode = buffer.getInt();
            taskIdLen = buffer.getShort();
            // The stored length tells ByteUtil.getBytes how many bytes to take, so a wrong prefix
            // shifts every field read after it.
            taskId = ByteUtil.getBytes(buffer, taskIdLen);
            targetVersion = buffer.getShort();
            fileMd5Len = buffer.getShort();
            fileMd5 = ByteUtil.getBytes(buffer, fileMd5Len);
            downloadUrlLen = buffer.getShort();
            downloadUrl = ByteUtil.getBytes(buffer, downloadUrlLen);
            fileSize = buffer.getInt();
        }
    }

    /**
     * Only code 1 counts as success. Codes 2 to 4, and any unknown code, leave all the other
     * fields unread and unwritten.
     */
    public boolean isSuccess() {
        return code == FIRMWARE_RESULT_CODE_CHECK_VERSION_SUCCESS;
    }

    public FirmwareUpgradeTaskResult setCode(byte code) {
        this.code = code;
        return this;
    }

    public FirmwareUpgradeTaskResult setFirmwareType(byte firmwareType) {
        this.firmwareType = firmwareType;
        return this;
    }

    public FirmwareUpgradeTaskResult setCurrentVersion(short currentVersion) {
        this.currentVersion = currentVersion;
        return this;
    }

    public FirmwareUpgradeTaskResult setIdentifyCode(int identifyCode) {
        this.identifyCode = identifyCode;
        return this;
    }

    /**
     * The short length is derived here, so callers should set arrays through these setters rather
     * than by assigning the fields.
     */
    public FirmwareUpgradeTaskResult setTaskId(byte[] taskId) {
        this.taskId = taskId;
        this.taskIdLen = ByteUtil.getBytesLengthForShort(taskId);
        return this;
    }

    public FirmwareUpgradeTaskResult setTargetVersion(short targetVersion) {
        this.targetVersion = targetVersion;
        return this;
    }

    public FirmwareUpgradeTaskResult setFileMd5(byte[] fileMd5) {
        this.fileMd5 = fileMd5;
        this.fileMd5Len = ByteUtil.getBytesLengthForShort(fileMd5);
        return this;
    }

    public FirmwareUpgradeTaskResult setDownloadUrl(byte[] downloadUrl) {
        this.downloadUrl = downloadUrl;
        this.downloadUrlLen = ByteUtil.getBytesLengthForShort(downloadUrl);
        return this;
    }

    public FirmwareUpgradeTaskResult setFileSize(int fileSize) {
        this.fileSize = fileSize;
        return this;
    }
}
