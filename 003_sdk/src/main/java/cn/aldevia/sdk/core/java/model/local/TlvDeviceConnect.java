/*
 * Describes a device connect message (packet type 3) with a fixed six-byte body after the
 * superclass header: a two-byte msgId, a protocol version byte, a two-byte connected port and a
 * gateway id byte. packet and parse use the same order.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class TlvDeviceConnect extends TLVHeaderNewPacket {
    public short msgId;
    public byte protocolVersion;
    public short connectedPort;
    public byte gatewayId;

    @Override
    protected short initPacketType() {
        return 3;
    }

    @Override
    public int getPayloadLength() {
        // The 2+1+2+1 bytes are msgId, protocolVersion, connectedPort and gatewayId, giving 6.
        return 2 + 1 + 2 + 1;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer
                .putShort(msgId)
                .put(protocolVersion)
                .putShort(connectedPort)
                .put(gatewayId);
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        msgId = buffer.getShort();
        protocolVersion = buffer.get();
        // connectedPort is a signed short, so a port above 32767 is stored as a negative value.
        connectedPort = buffer.getShort();
        gatewayId = buffer.get();
    }
}
