/*
 * Holds a data message body and builds it through a Builder that derives dataLength and
 * packetLength from the supplied data and optional pair element. DataPacketEncoder writes the
 * fields in the order of the class comment.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.Header;
import cn.aldevia.sdk.core.java.packet.Packet;

/**
 * 数据包
 *   | Kind(short) | flags(short) | deviceId(int) | dataLength(short) | data(byte[]) | element(PairElement) |
 */
public class DataPacket extends Header {
    public short kind;
    public short flags;
    public int deviceId;
    public short dataLength;
    public byte[] data;
    public Packet element;

    public DataPacket() {
    }

    /**
     * Reached only through the builder. The public no-argument constructor leaves every field at
     * its default.
     */
    private DataPacket(Builder b) {
        super(b);
        this.kind = b.kind;
        this.flags = b.flags;
        this.deviceId = b.deviceId;
        this.data = b.data;
        // dataLength is taken from the array, so setData must have been called with a non-null
        // array or this line throws NullPointerException.
        this.dataLength = (short) data.length;

        this.element = b.element;

        // packetLength is the body size. 10 is kind(2) + flags(2) + deviceId(4) + dataLength(2).
        // For example, 6 data bytes and no element give 16.
        packetLength = (short) (10 + dataLength);
        if (element != null) {
            packetLength += element.getTotalLength();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends Header.Builder<DataPacket, Builder> {
        private short kind;
        private short flags;
        private int deviceId;
        private byte[] data;

        /**
         * Typed as PairElement, so only that element kind can be attached. An empty PairElement
         * reports a total length of 0 and adds nothing to packetLength.
         */
        private PairElement element;

        private Builder() {

        }

        public Builder setKind(short kind) {
            this.kind = kind;
            return this;
        }

        public Builder setFlags(short flags) {
            this.flags = flags;
            return this;
        }

        public Builder setDeviceId(int deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setData(byte[] data) {
            this.data = data;
            return this;
        }

        public Builder setElement(PairElement element) {
            this.element = element;
            return this;
        }

        @Override
        public DataPacket build() {
            return new DataPacket(this);
        }
    }
}
