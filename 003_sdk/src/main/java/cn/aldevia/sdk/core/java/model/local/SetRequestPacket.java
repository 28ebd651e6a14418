/*
 * Builds a set request from a timestamp, a message id, a flags byte, and an optional name and
 * payload. The builder sets flag bits 7, 6 and 5 one at a time through ByteUtil.setBit. The
 * private constructor copies the values and sums the packet length. The caller must keep nameLen
 * and name consistent, since neither is checked against the other.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class SetRequestPacket extends TLVHeaderPacket {

    public int timestamp;
    public short msgId;
    /**
     * bit7: 有名称
     * bit6: 有数据点
     * bit5: 数据点无模板
     */
    public byte flags;

    public short nameLen;
    public byte[] name;
    public byte[] payload;

    private SetRequestPacket(Builder builder) {
        super(builder);
        timestamp = builder.timestamp;
        msgId = builder.msgId;
        // flags is a signed byte, and bit 7 makes it negative; the & 0x80 test below still sees
        // the bit after sign extension.
        flags = builder.flags;
        // nameLen comes only from setNameLen and is counted even when bit 7 is clear. Example:
        // nameLen 5, bit 7 clear and no payload give 4+2+1+0+5 = 12.
        nameLen = builder.nameLen;
        name = builder.name;
        payload = builder.payload;
        // The size uses nameLen, not name.length. The 2-byte name length field is added only when
        // flag bit 7 is set. Example: nameLen 5 and a 10-byte payload give 4+2+1+2+5+10 = 24.
        packetLen = (short) (
                    4/*timestamp len*/
                    +2/*msg id len*/
                    +1/*option len*/
                    +((flags & 0x80) != 0 ? 2 : 0)/*name len*/
                    +(nameLen)/*name*/
                    +(payload != null ? payload.length : 0)/*payload*/
        );
    }

    public SetRequestPacket() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends TLVHeaderPacket.Builder<SetRequestPacket, Builder> {

        /**
         * timestamp and msgId are public while the other builder fields are private, so both can
         * be assigned directly as well as through the setters.
         */
        public int timestamp;
        public short msgId;
        private byte flags;
        private short nameLen;
        private byte[] name;
        private byte[] payload;

        private Builder() {

        }

        public Builder setTimestamp(int val) {
            timestamp = val;
            return this;
        }

        public Builder setMsgId(short val) {
            msgId = val;
            return this;
        }

        public Builder setHasName(boolean val) {
            // Bit 7 is the bit the constructor tests to decide whether the 2-byte name length
            // field is counted.
            flags = ByteUtil.setBit(flags, 7, val);
            return this;
        }

        public Builder setHasDataPoint(boolean val) {
            flags = ByteUtil.setBit(flags, 6, val);
            return this;
        }

        public Builder setDataPointNoneTemplate(boolean val) {
            flags = ByteUtil.setBit(flags, 5, val);
            return this;
        }

        public Builder setNameLen(short val) {
            nameLen = val;
            return this;
        }

        public Builder setName(byte[] val) {
            name = val;
            return this;
        }

        public Builder setPayload(byte[] val) {
            payload = val;
            return this;
        }

        @Override
        public SetRequestPacket build() {
            return new SetRequestPacket(this);
        }
    }
}
