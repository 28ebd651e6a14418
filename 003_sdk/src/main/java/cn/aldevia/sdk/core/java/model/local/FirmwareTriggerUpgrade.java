/*
 * Carries an upgrade trigger as a bare one-byte body naming the firmware type; getPacketLength
 * equals the payload length since no header is added, and packet and parse write and read that
 * single byte.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.PacketAction;
import cn.aldevia.sdk.core.java.model.ParseAction;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class FirmwareTriggerUpgrade implements PacketAction, ParseAction{
    public byte firmwareType;
    @Override
    public int getPayloadLength() {
        int length = 0;
        length += 1;//firmwareType
        return length;
    }

    @Override
    public int getPacketLength() {
        return getPayloadLength();
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        buffer.put(firmwareType);
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        firmwareType = buffer.get();
    }

    public FirmwareTriggerUpgrade setFirmwareType(byte firmwareType) {
        this.firmwareType = firmwareType;
        return this;
    }
}
