/*
 * Concrete app-event task asking a local device to start a firmware upgrade. It sends one TLV
 * frame of type 1 whose payload is a serialised FirmwareTriggerUpgrade carrying the builder's
 * firmware type. Create it through newBuilder(), optionally set the type, then call build().
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.core.java.model.ModelActionManager;
import cn.aldevia.sdk.core.java.model.TLVFrameNewPacket;
import cn.aldevia.sdk.core.java.model.local.FirmwareTriggerUpgrade;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class XLinkLocalSendTriggerUpgradeTask extends XLinkLocalSendAppEventTask {
    private XLinkLocalSendTriggerUpgradeTask(Builder builder) {
        super(builder);
    }

    @NotNull
    @Override
    protected List<TLVFrameNewPacket> createEventFrames() {
        // The stored builder is always this class's Builder, since the private constructor is only
        // reached from build().
        Builder builder = (Builder) getBuilder();
        FirmwareTriggerUpgrade triggerUpgrade = new FirmwareTriggerUpgrade()
                .setFirmwareType(builder.firmwareType);
        // Frame type 1 marks this trigger event; the upgrade-result task uses frame type 2.
        TLVFrameNewPacket frame = new TLVFrameNewPacket()
                .setFrameType((byte) 1)
                .setPayload(ModelActionManager.packetModel2Bytes(triggerUpgrade));
        return Collections.singletonList(frame);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends XLinkLocalSendAppEventTask.Builder<XLinkLocalSendTriggerUpgradeTask, Builder> {

        /**
         * Defaults to 1 when setFirmwareType is not called.
         */
        private byte firmwareType = 1;

        public Builder setFirmwareType(byte firmwareType) {
            this.firmwareType = firmwareType;
            return this;
        }

        @Override
        public XLinkLocalSendTriggerUpgradeTask build() {
            return new XLinkLocalSendTriggerUpgradeTask(this);
        }
    }
}
