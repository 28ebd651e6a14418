/*
 * Common header for xlink packets: each packet carries magic bytes, a version byte and a payload
 * length.
 */
package cn.aldevia.sdk.core.java.packet;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;

public abstract class BasePacket {
    public static final byte[] HEADER = new byte[]{'x', 'l', 'i', 'n', 'k'};

    /**
     * xlink header. default value is bytes['x','l','i','n','k']
     */
    public byte magic[];

    public byte protocolVersion;

    public short payloadLength;

    /**
     * 数据区,由子类自定义数据结构
     */
    public byte[] payload;


    public BasePacket() {
        magic = HEADER;
        protocolVersion = (byte) ProtocolConstant.getCurrentXlinkHeaderProtocolVersion();
    }

    /**
     * With the default magic this is 5 + 1 version byte + 2 length bytes + payloadLength, so a
     * payloadLength of 10 gives 18.
     */
    public int getPacketLength() {
        return ByteUtil.getBytesLength(magic) + 1 + 2 + payloadLength;
    }

}
