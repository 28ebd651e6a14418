/*
 * Describes a device-discovery TLV packet, type 1. It carries a message id, a protocol version and
 * a reserved field, and may carry a FrameDeviceInfo block after them. getPayloadLength, packet and
 * parse all handle the fields in the same order, so the declared length matches the bytes written
 * and read. The FrameDeviceInfo block is optional in both directions.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * 设备信息上报
 */
public class TlvDeviceDiscover extends TLVHeaderNewPacket {

    public short msgId;
    public byte protocolVersion;
    public short reserved;
    public FrameDeviceInfo deviceDiscover;

    @Override
    protected short initPacketType() {
        return 1;
    }

    @Override
    public int getPayloadLength() {
        // The 5 fixed bytes are msgId (2), protocolVersion (1) and reserved (2).
        int superLength = 5;
        if (deviceDiscover != null) {
            superLength += deviceDiscover.getPacketLength();
        }
        return superLength;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer.putShort(msgId);
        buffer.put(protocolVersion);
        buffer.putShort(reserved);
        if (deviceDiscover != null) {
            deviceDiscover.packet(buffer);
        }
    }

    @Override
    public void parse(@NotNull ByteBuffer packet) {
        super.parse(packet);
        msgId = packet.getShort();
        protocolVersion = packet.get();
        reserved = packet.getShort();
        // Any bytes left after the fixed fields are taken as the device info block. An existing
        // FrameDeviceInfo instance is reused and parsed over rather than replaced.
        if (packet.hasRemaining()) {
            if (deviceDiscover == null) {
                deviceDiscover = new FrameDeviceInfo();
            }
            deviceDiscover.parse(packet);
        }
    }


    public TlvDeviceDiscover setMsgId(short msgId) {
        this.msgId = msgId;
        return this;
    }

    public TlvDeviceDiscover setProtocolVersion(byte protocolVersion) {
        this.protocolVersion = protocolVersion;
        return this;
    }

    public TlvDeviceDiscover setReserved(short reserved) {
        this.reserved = reserved;
        return this;
    }

    public TlvDeviceDiscover setFrameDeviceDiscovers(FrameDeviceInfo deviceDiscover) {
        this.deviceDiscover = deviceDiscover;
        return this;
    }
}
