/*
 * Sub key TLV builder with chaining setters. The sub key list is stored as one byte per key plus a
 * count, and getHeaderLength adds the fixed fields to that list's length.
 */
package cn.aldevia.sdk.core.java.packet.tlv;

import cn.aldevia.sdk.common.ByteUtil;

/**
 * set sub keys
 */

public class TlvSubKeyPacket extends TlvHeader<TlvSubKeyPacket> {

    public int subKey;
    public short index;
    public byte flags;
    public byte count;
    public byte[] subKeys;

    @Override
    public int getHeaderLength() {
        // For example, three keys give 4 + 4 + 2 + 1 + 3 + 1 = 15.
        return super.getHeaderLength() + 4 + 2 + 1 + ByteUtil.getBytesLength(subKeys) + 1;
    }

    public TlvSubKeyPacket setSubKey(int subKey) {
        this.subKey = subKey;
        return this;
    }

    public TlvSubKeyPacket setIndex(short index) {
        this.index = index;
        return this;
    }

    /**
     * 设置无应答标志
     */
    public TlvSubKeyPacket setNoAck(boolean noAck) {
        // Inverted as in TlvSubCodeMessage: noAck true clears bit 7.
        flags = ByteUtil.setBit(flags, 7, !noAck);
        return this;
    }

    public TlvSubKeyPacket setSubKeys(int... subKeys) {
        // count is a signed byte taken from ByteUtil.intSubLastByte of the argument count, and the
        // copy runs only when count is positive. An empty or null list, or one whose count is not
        // positive, keeps any earlier subKeys array.
        count = ByteUtil.intSubLastByte(subKeys != null ? subKeys.length : 0);
        if (count > 0) {
            this.subKeys = new byte[count];
            for (int i = 0; i < count; i++) {
                // ByteUtil.intSubLastByte cuts each key to one byte.
                this.subKeys[i] = ByteUtil.intSubLastByte(subKeys[i]);
            }
        }
        return this;
    }

}
