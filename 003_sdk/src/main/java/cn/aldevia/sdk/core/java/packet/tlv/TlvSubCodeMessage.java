/*
 * Sub code message TLV builder. Its setters fold booleans into bits of flags and turn an int
 * varargs list into a byte array plus a count. getHeaderLength adds the data length to 8 fixed
 * bytes.
 */
package cn.aldevia.sdk.core.java.packet.tlv;

import cn.aldevia.sdk.common.ByteUtil;

/**
 * 子码消息
 */

public class TlvSubCodeMessage extends TlvHeader<TlvSubCodeMessage> {

    public short code;
    public byte flags;
    public byte count;
    public byte[] data;

    @Override
    public int getHeaderLength() {
        // For example, three data bytes give 4 + 2 + 1 + 1 + 3 = 11.
        return super.getHeaderLength() + 2 + 1 + 1 + ByteUtil.getBytesLength(data);
    }

    public TlvSubCodeMessage setEncrypted(boolean encrypted) {
        // Bit 6 follows the argument, set or cleared.
        flags = ByteUtil.setBit(flags, 6, encrypted);
        return this;
    }

    /**
     * 设置无应答标志
     */
    public TlvSubCodeMessage setNoAck(boolean noAck) {
        // The bit is inverted: noAck true clears bit 7, and false sets it.
        flags = ByteUtil.setBit(flags, 7, !noAck);
        return this;
    }

    public TlvSubCodeMessage setCode(short code) {
        this.code = code;
        return this;
    }

    public TlvSubCodeMessage setData(int... data) {
        // count is the low byte of the length, and a null or empty argument clears the data array.
        int dataLength = data != null ? data.length : 0;
        count = ByteUtil.intSubLastByte(dataLength);
        if (dataLength > 0) {
            this.data = new byte[dataLength];
            for (int i = 0; i < dataLength; i++) {
                // ByteUtil.intSubLastByte cuts each int to one byte, so values wider than a byte
                // lose their upper bits.
                this.data[i] = ByteUtil.intSubLastByte(data[i]);
            }
        } else {
            this.data = null;
        }
        return this;
    }

}
