/*
 * Base for framed packets that carry the 4-byte header of type and body length; subclasses set
 * both through the generic builder.
 */
package cn.aldevia.sdk.core.java.model;

/**
 * LAN协议帧头
 */
public class TLVHeaderPacket {

    /**
     * 消息类型
     */
    public short packetType;

    /**
     * 数据包长度
     */
    public short packetLen;

    public TLVHeaderPacket() {
    }

    protected TLVHeaderPacket(Builder builder) {
        this.packetType = builder.packetType;
        this.packetLen = builder.packetLen;
    }

    /**
     * B is the concrete builder type, so the unchecked casts in the setters keep chained calls
     * typed as the subclass until build().
     */
    public static abstract class Builder<P extends TLVHeaderPacket, B extends Builder> {

        public short packetType;
        public short packetLen;

        protected Builder() {
        }

        public B setPacketType(short val) {
            packetType = val;
            return (B) this;
        }

        public B setPacketLen(short val) {
            packetLen = val;
            return (B) this;
        }

        public abstract P build();
    }


}
