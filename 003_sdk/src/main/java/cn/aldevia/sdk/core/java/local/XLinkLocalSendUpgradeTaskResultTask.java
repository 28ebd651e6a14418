/*
 * App-event task reporting a firmware upgrade outcome to a local device. createEventFrames copies
 * the builder's fields into a FirmwareUpgradeTaskResult, serialises it and sends it as a single
 * TLV frame of type 2. Callers fill the builder via newBuilder() and its setters before build().
 * Unset numeric fields stay zero, and unset strings or arrays stay null.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.core.java.model.ModelActionManager;
import cn.aldevia.sdk.core.java.model.TLVFrameNewPacket;
import cn.aldevia.sdk.core.java.model.local.FirmwareUpgradeTaskResult;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class XLinkLocalSendUpgradeTaskResultTask extends XLinkLocalSendAppEventTask {
    private XLinkLocalSendUpgradeTaskResultTask(XLinkLocalSendAppEventTask.Builder builder) {
        super(builder);
    }

    @NotNull
    @Override
    protected List<TLVFrameNewPacket> createEventFrames() {
        // The stored builder is always this class's Builder, since the private constructor is only
        // reached from build().
        Builder builder = (Builder) getBuilder();
        // Each field is read at frame-creation time, so the builder's values at that moment are
        // what get sent.
        FirmwareUpgradeTaskResult upgradeTaskResult = new FirmwareUpgradeTaskResult()
                .setCode(builder.code)
                .setFirmwareType(builder.firmwareType)
                .setCurrentVersion(builder.currentVersion)
                .setTargetVersion(builder.targetVersion)
                .setIdentifyCode(builder.identifyCode)
                .setTaskId(StringUtil.getBytes(builder.taskId))
                .setDownloadUrl(StringUtil.getBytes(builder.downloadUrl))
                .setFileMd5(builder.fileMd5)
                .setFileSize(ByteUtil.longSubLastInt(builder.fileSize));
        TLVFrameNewPacket frame = new TLVFrameNewPacket()
                .setFrameType((byte) 2)
                .setPayload(ModelActionManager.packetModel2Bytes(upgradeTaskResult));
        return Collections.singletonList(frame);
    }

    public static Builder newBuilder() {
       return new Builder();
    }

    public static class Builder extends XLinkLocalSendAppEventTask.Builder<XLinkLocalSendUpgradeTaskResultTask, Builder> {
        /**
         * Defaults to 1, the same default as the trigger task; every other field starts at zero or
         * null.
         */
        private byte firmwareType = 1;
        private byte code;
        private short currentVersion;
        private short targetVersion;
        private int identifyCode;
        private String taskId;
        private long fileSize;
        private byte[] fileMd5;
        private String downloadUrl;

        public Builder setCode(byte code) {
            this.code = code;
            return this;
        }

        public Builder setFirmwareType(byte firmwareType) {
            this.firmwareType = firmwareType;
            return this;
        }

        public Builder setCurrentVeresion(short currentVersion) {
            this.currentVersion = currentVersion;
            return this;
        }

        public Builder setTargetVersion(short targetVersion) {
            this.targetVersion = targetVersion;
            return this;
        }

        public Builder setIdentifyCode(int identifyCode) {
            this.identifyCode = identifyCode;
            return this;
        }

        public Builder setTaskId(String taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder setFileMd5(byte[] fileMd5) {
            this.fileMd5 = fileMd5;
            return this;
        }

        public Builder setFileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
            return this;
        }

        @Override
        public XLinkLocalSendUpgradeTaskResultTask build() {
            return new XLinkLocalSendUpgradeTaskResultTask(this);
        }
    }
}
