/*
 * Carries a firmware version report as a bare body: a one-byte count followed by that many
 * FirmwareInfoFrame entries. packet writes the stored count and list as they are, so firmwareCount
 * must match the list size. parse reads the count and then that many frames.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.ModelActionManager;
import cn.aldevia.sdk.core.java.model.PacketAction;
import cn.aldevia.sdk.core.java.model.ParseAction;

import java.nio.ByteBuffer;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FirmwareReportVersion implements PacketAction, ParseAction{
    public byte firmwareCount;
    public List<FirmwareInfoFrame> firmwareFrames;

    @Override
    public int getPayloadLength() {
        int length = 0;
        length += 1;//firmwareCount
        length += ModelActionManager.getPacketListLength(firmwareFrames);
        return length;
    }

    @Override
    public int getPacketLength() {
        return getPayloadLength();
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        buffer.put(firmwareCount);
        ModelActionManager.packetModel2Buffer(buffer, firmwareFrames);
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        firmwareCount = buffer.get();
        // The count just read decides how many frames are parsed.
        firmwareFrames = ModelActionManager.parseBuffer(FirmwareInfoFrame.class, buffer, firmwareCount);
    }
}
