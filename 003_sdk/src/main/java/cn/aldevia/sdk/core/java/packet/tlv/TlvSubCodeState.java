/*
 * Sub code state filled by ParseManager.parseTlvSubCodeState; state 1 counts as active, and data
 * is optional.
 */
package cn.aldevia.sdk.core.java.packet.tlv;

/**
 * 设备告知子码状态
 */

public class TlvSubCodeState extends TlvHeader<TlvSubCodeState> {

    public short code;
    public byte state;

    public short dataLength;
    public byte[] data;

    public boolean isActive() {
        return state == 1;
    }

}
