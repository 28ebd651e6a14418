/*
 * Describes a firmware upgrade query as a fixed seven-byte body: a firmware type byte, a two-byte
 * current version and a four-byte identify code. packet writes these fields in the buffer's byte
 * order, and parse reads them back in the same order, so the two methods must change together.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.PacketAction;
import cn.aldevia.sdk.core.java.model.ParseAction;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class FirmwareUpgradeTaskRequest implements PacketAction, ParseAction {

    public byte firmwareType;
    public short currentVersion;
    public int identifyCode;

    @Override
    public int getPayloadLength() {
        // One byte of type, two of version and four of identify code give 7. There is no header,
        // so the packet length is the same as this value.
        return 1 + 2 + 4;
    }

    @Override
    public int getPacketLength() {
        return getPayloadLength();
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        buffer
                .put(firmwareType)
                .putShort(currentVersion)
                .putInt(identifyCode);
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        firmwareType = buffer.get();
        currentVersion = buffer.getShort();
        identifyCode = buffer.getInt();
    }

    /**
     * Each setter returns this, so a request can be filled in one chained expression before packet
     * is called.
     */
    public FirmwareUpgradeTaskRequest setFirmwareType(byte firmwareType) {
        this.firmwareType = firmwareType;
        return this;
    }

    public FirmwareUpgradeTaskRequest setCurrentVersion(short currentVersion) {
        this.currentVersion = currentVersion;
        return this;
    }

    public FirmwareUpgradeTaskRequest setIdentifyCode(int identifyCode) {
        this.identifyCode = identifyCode;
        return this;
    }
}
