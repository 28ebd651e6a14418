/*
 * Describes a device-notify TLV packet, type 4. It has a fixed 6-byte header part and then a
 * FrameDeviceInfo block. Packing and parsing of that block go through ModelActionManager rather
 * than being done inline.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.ModelActionManager;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class TlvDeviceNotify extends TLVHeaderNewPacket {

    public short msgId;
    public byte protocolVersion;
    public byte bound;
    public short reserved;
    public FrameDeviceInfo deviceNotify;

    @Override
    protected short initPacketType() {
        return 4;
    }

    @Override
    public int getPayloadLength() {
        // The 6 fixed bytes are msgId (2), protocolVersion (1), bound (1) and reserved (2).
        int superLength = 6;
        if (deviceNotify != null) {
            superLength += deviceNotify.getPacketLength();
        }
        return superLength;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer.putShort(msgId);
        buffer.put(protocolVersion);
        buffer.put(bound);
        buffer.putShort(reserved);
        // Encoding of the nested frame is left to ModelActionManager, which receives the
        // possibly-null deviceNotify.
        ModelActionManager.packetModel2Buffer(buffer, deviceNotify);
    }

    @Override
    public void parse(@NotNull ByteBuffer packet) {
        super.parse(packet);
        msgId = packet.getShort();
        protocolVersion = packet.get();
        bound = packet.get();
        reserved = packet.getShort();
        // Parsing is delegated by class, so the result replaces any FrameDeviceInfo held before.
        deviceNotify = ModelActionManager.parseBuffer(FrameDeviceInfo.class, packet);
    }

}
