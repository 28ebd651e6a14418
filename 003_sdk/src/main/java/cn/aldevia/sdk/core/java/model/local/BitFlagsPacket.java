/*
 * Holds a packet whose flags byte marks optional parts. The fields are public and filled by the
 * caller, and the helpers each read a single flag bit.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class BitFlagsPacket extends TLVHeaderPacket {

    public byte flags;
    public short length;
    public byte[] payloadA;
    //    4 bytes
    public int timestamp;
    public long timeValue;
    public byte[] payloadB;

    /**
     * Shifting and then masking with 1 makes the sign extension of flags irrelevant. For example,
     * flags 0x48 reports bits 6 and 3 set and no others.
     */
    public boolean isBit6Set() {
        return ((flags >> 6) & 0x1) == 1;
    }

    public boolean isBit7Set() {
        return ((flags >> 7) & 0x1) == 1;
    }

    public boolean isBit4Set() {
        return ((flags >> 4) & 0x1) == 1;
    }

    public boolean isBit3Set() {
        return ((flags >> 3) & 0x1) == 1;
    }
}
