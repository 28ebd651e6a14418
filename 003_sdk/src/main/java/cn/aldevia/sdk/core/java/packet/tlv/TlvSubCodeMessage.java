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
        // code 2, flags 1, count 1, then the data bytes.
        return super.getHeaderLength() + 2 + 1 + 1 + ByteUtil.getBytesLength(data);
    }

    public TlvSubCodeMessage setEncrypted(boolean encrypted) {
        // Bit 6 marks encryption; bit 7 is the ack bit that setNoAck controls.
        flags = ByteUtil.setBit(flags, 6, encrypted);
        return this;
    }

    /**
     * 设置无应答标志
     */
    public TlvSubCodeMessage setNoAck(boolean noAck) {
        flags = ByteUtil.setBit(flags, 7, !noAck);
        return this;
    }

    public TlvSubCodeMessage setCode(short code) {
        this.code = code;
        return this;
    }

    public TlvSubCodeMessage setData(int... data) {
        // As with sub keys, count is a signed byte, and a null or empty argument keeps the earlier
        // data array.
        count = ByteUtil.intSubLastByte(data != null ? data.length : 0);
        if (count > 0) {
            this.data = new byte[count];
            for (int i = 0; i < count; i++) {
                this.data[i] = ByteUtil.intSubLastByte(data[i]);
            }
        }
        return this;
    }

}
