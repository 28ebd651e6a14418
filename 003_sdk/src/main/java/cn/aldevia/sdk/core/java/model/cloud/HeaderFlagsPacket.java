/*
 * Models a packet with an extension length, a flags byte, a timestamp, a payload and extra bytes,
 * with tests on single bits of the flags.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class HeaderFlagsPacket extends TLVHeaderPacket {

    public short extLength;

    public byte flags;

    public long timestamp;

    public byte[] payload;

    public byte[] extra;

    public HeaderFlagsPacket() {
    }

    /**
     * Shifting right before the mask isolates the bit even after sign extension, so isFlag7 is
     * true exactly when flags is negative.
     */
    public boolean isFlag6() {
        return ((this.flags >> 6) & 1) == 1;
    }

    public boolean isFlag7() {
        return ((this.flags >> 7) & 1) == 1;
    }

    public boolean isFlag4() {
        return ((this.flags >> 4) & 1) == 1;
    }

    public boolean isFlag3() {
        return ((this.flags >> 3) & 1) == 1;
    }

}
