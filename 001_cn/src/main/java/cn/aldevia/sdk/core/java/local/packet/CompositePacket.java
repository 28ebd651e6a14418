package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.Header;
import cn.aldevia.sdk.core.java.packet.Packet;

public class CompositePacket extends Header {
    public short sequence;
    public byte version;
    public byte type;
    /**
     * nameLength and dataLength are single bytes read as unsigned, giving 0 to 255 bytes each.
     */
    public byte nameLength;
    public byte[] name;
    public byte dataLength;
    public byte[] data;

    public Packet firstElement;
    public Packet secondElement;
    public Packet thirdElement;
}
