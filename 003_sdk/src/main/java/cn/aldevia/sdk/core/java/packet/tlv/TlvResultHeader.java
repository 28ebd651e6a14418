/*
 * TLV header plus a request id, a data length and a result code, where code 0 counts as success.
 */
package cn.aldevia.sdk.core.java.packet.tlv;

/**
 * result tlv header
 */

public class TlvResultHeader extends TlvHeader {

    public int requestId;
    public short dataLength;
    public byte resultCode;

    public boolean isSuccess() {
        return resultCode == 0;
    }
}
