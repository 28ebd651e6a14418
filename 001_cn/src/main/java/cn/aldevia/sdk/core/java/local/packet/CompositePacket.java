package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.Header;
import cn.aldevia.sdk.core.java.packet.Packet;

public class CompositePacket extends Header {
    public short sequence;
    public byte bound;
    public byte protocolVersion;
    /**
     * macLength and productIdLength are single bytes read as unsigned, giving 0 to 255 bytes each.
     */
    public byte macLength;
    public byte[] mac;
    public byte productIdLength;
    public byte[] productId;

    public Packet firstElement;
    public Packet secondElement;
    public Packet thirdElement;
}
