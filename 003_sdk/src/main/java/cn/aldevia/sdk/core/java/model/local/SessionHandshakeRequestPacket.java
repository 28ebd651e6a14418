/*
 * Builds the session handshake request from a message id, pairing id, timestamp, auth data and an
 * optional topic range frame. The builder accepts only a TopicRangeFrame for the frame. The
 * private constructor derives authDataLen and sums the packet length, adding the frame's own
 * length when a frame is present.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.TLVFramePacket;
import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class SessionHandshakeRequestPacket extends TLVHeaderPacket {

    public short msgId;
    public short pairingId;
    public int timestamp;
    public short authDataLen;
    public byte[] authData;

    public TLVFramePacket topicRangeFrame;

    private SessionHandshakeRequestPacket(Builder builder) {
        super(builder);
        msgId = builder.msgId;
        pairingId = builder.pairingId;
        timestamp = builder.timestamp;
        authData = builder.authData;
        // There is no null check on authData, so build() throws NullPointerException unless
        // setAuthData was called with an array.
        authDataLen = (short) authData.length;
        topicRangeFrame = builder.topicRangeFrame;
        // Example: 32 bytes of auth data give 2+2+4+2+32 = 42 before any frame is added.
        packetLen = (short) (
                        2/*msg id len*/
                        +2/*pairing id len*/
                        +4/*timestamp len*/
                        +2/*auth len*/
                        +authDataLen
                        );

        if(topicRangeFrame != null){
            // Without a frame nothing is added here, and the length covers only the fixed fields
            // and the auth data.
            packetLen += topicRangeFrame.getLength();
        }
    }

    public SessionHandshakeRequestPacket() {
    }

	public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends TLVHeaderPacket.Builder<SessionHandshakeRequestPacket, Builder> {

        private short msgId;
        private short pairingId;
        private int timestamp;
        private byte[] authData;

        private TopicRangeFrame topicRangeFrame;/*后续的topic range帧*/

        private Builder() {

        }

        public Builder setTopicRangeFrame(TopicRangeFrame val){
            this.topicRangeFrame = val;
            return this;
        }

        @Override
        public SessionHandshakeRequestPacket build() {
            return new SessionHandshakeRequestPacket(this);
        }

        public Builder setMsgId(short msgId) {
            this.msgId = msgId;
            return this;
        }

        public Builder setPairingId(short val) {
            pairingId = val;
            return this;
        }

        public Builder setTimestamp(int val) {
            timestamp = val;
            return this;
        }

        public Builder setAuthData(byte[] val) {
            authData = val;
            return this;
        }

    }
}
