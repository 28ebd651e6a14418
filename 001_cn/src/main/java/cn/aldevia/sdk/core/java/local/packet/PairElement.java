/*
 * A Packet element carrying two positive values as consecutive short encodings, or nothing at all
 * when either value is not positive.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.packet.Packet;

public class PairElement extends Packet {
    // 任一值不大于0时不封装进去,总长度为0（无Type,无Length,无Value）
    private PairElement(Builder builder) {
        if (builder.first > 0 && builder.second > 0) {
            // Each value is cast to short first, so only its low 16 bits are encoded.
            byte[] firstBytes = ByteUtil.shortToByte((short) builder.first);
            byte[] secondBytes = ByteUtil.shortToByte((short) builder.second);

            byte[] payload = new byte[firstBytes.length + secondBytes.length];
            System.arraycopy(firstBytes, 0, payload, 0, firstBytes.length);
            System.arraycopy(secondBytes, 0, payload, firstBytes.length, secondBytes.length);

            // Type 1 with length 4 for the two shorts, and the payload holds first followed by
            // second.
            type = 1;
            length = 4;
            this.payload = payload;
        } else {
            type = 1;
            length = 0;
            this.payload = new byte[0];
        }
    }

    @Override
    public int getTotalLength() {
        // A length of 0 reports a total of 0, so no type or length bytes are counted in
        // DataPacket's packetLength.
        if (length == 0) {
            return 0;
        }
        return super.getTotalLength();
    }

    public static class Builder {
        /**
         * Both start at -1, so a value left unset fails the positive check and yields an empty
         * element of type 1 and length 0.
         */
        private int first = -1;
        private int second = -1;

        public Builder setFirst(int first) {
            this.first = first;
            return this;
        }

        public Builder setSecond(int second) {
            this.second = second;
            return this;
        }

        public PairElement build() {
            return new PairElement(this);
        }
    }
}
