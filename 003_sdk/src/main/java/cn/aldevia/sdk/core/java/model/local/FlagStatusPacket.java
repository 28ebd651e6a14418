/*
 * Holds a status packet with timestamp, id, mode, a flags byte, a length and two data blocks; the
 * helpers test flag bits 6 and 7 and whether mode is 0.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class FlagStatusPacket extends TLVHeaderPacket {

    public int timestamp;

    public short msgId;

    // 1 byte
    public byte mode;

    // 1 byte
    public byte flags;

    // 2 bytes
    public short dataLen;

    public byte[] dataA;

    public byte[] dataB;

    public boolean isBit6Set() {
        return (flags & (1<<6)) != 0;
    }

    /**
     * Masking with 1<<7 works on the sign-extended byte, so flags 0x80, which is negative, reports
     * true.
     */
    public boolean isBit7Set() {
        return (flags & (1<<7)) != 0;
    }

    public boolean isModeZero() {
        return mode == 0;
    }
}
