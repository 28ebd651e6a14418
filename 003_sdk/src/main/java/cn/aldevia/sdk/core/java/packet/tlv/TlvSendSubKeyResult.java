/*
 * Result of sending sub keys: the TLV header plus a 2-byte length and a result flag, 7 bytes in
 * all.
 */
package cn.aldevia.sdk.core.java.packet.tlv;

/**
 * send sub key result
 */

public class TlvSendSubKeyResult extends TlvHeader<TlvSendSubKeyResult> {

    public short length;
    public byte resultFlag;

    @Override
    public int getHeaderLength() {
        return super.getHeaderLength() + 2 + 1;
    }

    public boolean isSuccess() {
        // Success here is flag 1, unlike TlvResultHeader, where 0 means success.
        return resultFlag == 0x01;
    }

}
