/*
 * Builds a get request from a timestamp, a message id and a flag byte. The builder can set the
 * whole flag byte or a single bit through ByteUtil.setBit, and build() fixes the packet length.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class GetRequestPacket extends TLVHeaderPacket {

    public short msgId;
    public int timestamp;

    /**
     根据bit位来标记flag
     */
    public byte flag;

    private GetRequestPacket(Builder builder) {
        super(builder);
        timestamp = builder.timestamp;
        msgId = builder.msgId;
        flag = builder.flag;
        // 7 is 4 bytes of timestamp, 2 of msgId and 1 of flag; values left unset still count.
        packetLen = 7;
    }


    public GetRequestPacket() {
    }

	public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends TLVHeaderPacket.Builder<GetRequestPacket, Builder> {

        private int timestamp;
        private short msgId;
        private byte flag;

        private Builder() {

        }

        /**
         * 设置flag的第7位（数据点无模板标志）
         */
        public Builder setDataPointNoneTemplate(boolean dataPointNoneTemplate) {
            // This works on the current flag value, so a later setFlag call replaces the bit; call
            // setFlag first when both are used.
            this.flag = ByteUtil.setBit(this.flag, 7, dataPointNoneTemplate);
            return this;
        }

        public Builder setFlag(byte val) {
            // Overwrites all eight bits, including any bit set earlier by
            // setDataPointNoneTemplate.
            this.flag = val;
            return this;
        }

        public Builder setTimestamp(int timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setMsgId(short val) {
            msgId = val;
            return this;
        }

        @Override
        public GetRequestPacket build() {
            return new GetRequestPacket(this);
        }

    }
}
