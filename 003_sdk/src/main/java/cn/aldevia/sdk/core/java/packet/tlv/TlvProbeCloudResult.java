/*
 * Cloud probe result fields, filled by ParseManager.parseTlvProbeCloudResult.
 */
package cn.aldevia.sdk.core.java.packet.tlv;

/**
 * 探测云端子码值结果
 */

public class TlvProbeCloudResult extends TlvHeader<TlvProbeCloudResult> {

    public short length;
    public byte flags;
    public long timestamp;
    public byte[] payload;

}
