/*
 * Describes one firmware entry as a type-1 TLV frame: firmware type, mod, a 4-byte identify code
 * and a 2-byte version, 8 payload bytes in all. The frame header comes from the superclass. packet
 * and parse then write and read the four fields in the same fixed order, and the chained setters
 * fill them before packet is called. FirmwareReportVersion holds a list of these frames.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.TLVFrameHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class FirmwareInfoFrame extends TLVFrameHeaderNewPacket{
    public byte firmwareType;
    public byte mod;
    public int identifyCode;
    public short version;
    @Override
    protected byte initFrameType() {
        return 1;
    }

    @Override
    public int getPayloadLength() {
        int length = 0;
        length += 1;//firmwareType
        length += 1;//mod
        length += 4;//identifyCode
        length += 2;//version
        // 1 + 1 + 4 + 2 = 8 bytes, fixed for every frame.
        return length;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        // Multi-byte fields follow the buffer's byte order, which is big-endian unless the buffer
        // was set otherwise.
        buffer.put(firmwareType)
                .put(mod)
                .putInt(identifyCode)
                .putShort(version);
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        firmwareType = buffer.get();
        mod = buffer.get();
        identifyCode = buffer.getInt();
        version = buffer.getShort();
    }

    public FirmwareInfoFrame setFirmwareType(byte firmwareType) {
        this.firmwareType = firmwareType;
        return this;
    }

    public FirmwareInfoFrame setMod(byte mod) {
        this.mod = mod;
        return this;
    }

    public FirmwareInfoFrame setIdentifyCode(int identifyCode) {
        this.identifyCode = identifyCode;
        return this;
    }

    public FirmwareInfoFrame setVersion(short version) {
        this.version = version;
        return this;
    }
}
