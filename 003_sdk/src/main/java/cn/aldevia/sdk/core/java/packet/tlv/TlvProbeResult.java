/*
 * Probe result that adds a probe type and probe data to the result header.
 */
package cn.aldevia.sdk.core.java.packet.tlv;

public class TlvProbeResult extends TlvResultHeader {

    public byte probeType;
    public byte[] probeData;

}
