/*
 * Holds one nested TLV frame of a 1-byte type, a 2-byte length and a value, so getLength() is 3
 * plus packetLen.
 */
package cn.aldevia.sdk.core.java.model;

/**
 * TLV格式的数据帧
 *
 */
public class TLVFramePacket {

    /**
     * 数据类型
     */
    public byte packetType;

    /**
     * 帧体长度
     */
    public short packetLen;

    /**
     * 帧体数据
     */
    public byte[] packetValue;

    public int getLength() {
        return 3 + packetLen;
    }

}
