/*
 * Packet header holding a message type and a packet length. Subclasses extend both it and its
 * builder, and the self-typed parameter B lets chained setters return the concrete builder.
 */
package cn.aldevia.sdk.core.java.packet;

public class Header {
    public short msgType;
    public short packetLength;

    public Header() {
    }

    protected Header(Builder builder) {
        msgType = builder.msgType;
        packetLength = builder.packetLength;
    }

    public static abstract class Builder<P extends Header, B extends Builder> {
        private short msgType;
        private short packetLength;

        protected Builder() {
        }

        public B setMsgType(short msgType) {
            this.msgType = msgType;
            return (B) this;
        }

        public abstract P build();
    }
}
