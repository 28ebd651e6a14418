/*
 * Cloud sub code result; the data, its length and the timestamp are parsed only when resultFlag is
 * 1.
 */
package cn.aldevia.sdk.core.java.packet.tlv;

/**
 * 设备获取云端子码值结果
 */

public class TlvRequestSubCodeCloudResult extends TlvHeader<TlvRequestSubCodeCloudResult> {

    public short version;
    public byte resultFlag;
    public short dataLength;
    public byte[] data;
    public int timestamp;

    public boolean hasData() {
        return resultFlag == 0x01;
    }

}
