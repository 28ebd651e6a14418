/*
 * Models a command packet that adds a message id, a kind byte, a flags byte, a data length, data
 * and extra bytes to the TLV header, with tests on single flag bits.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class CommandPacket extends TLVHeaderPacket {

    public short msgId;
    public byte kind;
    public byte flags;
    public short dataLen;
    public byte[] data;
    public byte[] extra;

    public boolean isKindZero() {
        return this.kind == 0;
    }

    public boolean isFlagBit6() {
        return (flags & 1 << 6) != 0;
    }

    /**
     * The byte is sign-extended to int before the AND, but the mask still isolates bit 7, so this
     * is true exactly when flags is negative.
     */
    public boolean isFlagBit7() {
        return (flags & 1 << 7) != 0;
    }

}
