/*
 * Command TLV whose header length adds 6 bytes to the base 4, covering seq, type, extraLength and
 * flags.
 */
package cn.aldevia.sdk.core.java.packet.tlv;

/**
 * Xlink command tlv
 */

public class TlvCommand extends TlvHeader {

    public short seq;
    public byte type;
    public short extraLength;
    public byte flags;

    @Override
    public int getHeaderLength() {
        return super.getHeaderLength() + 2 + 4;
    }

}
