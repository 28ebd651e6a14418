/*
 * Builds a single TLV frame of type 1 that carries a starting topic id and a topic count. The
 * builder starts both values at -1. The constructor writes a 4-byte value only when both values
 * are positive, and otherwise yields an empty frame of the same type.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVFramePacket;

public class TopicRangeFrame extends TLVFramePacket{

    private TopicRangeFrame(Builder builder){
        // Zero, negative or unset values make the frame empty rather than causing a failure.
        boolean isValid = builder.topicId > 0 && builder.topicsSize > 0;
        if(isValid){
            // Each value keeps only its low 16 bits in the short cast. Example: id 10 and size 5
            // give a 4-byte value, with the bytes for 10 followed by the bytes for 5.
            byte[] initTopicIdBytes = ByteUtil.shortToByte((short) builder.topicId);
            byte[] topicSizeBytes = ByteUtil.shortToByte((short) builder.topicsSize);
            byte[] valueBytes = new byte[initTopicIdBytes.length + topicSizeBytes.length];
            System.arraycopy(initTopicIdBytes, 0, valueBytes, 0, initTopicIdBytes.length);
            System.arraycopy(topicSizeBytes, 0, valueBytes, initTopicIdBytes.length, topicSizeBytes.length);

            packetType = 1/*topicId range type*/;
            packetLen = 4/*topic id len 2byte + size 2 byte*/;
            packetValue = valueBytes;
        }else{
            packetType = 1/*topicId range type*/;
            // Length 0 with an empty array, so the frame carries no value bytes.
            packetLen = 0;
            packetValue = new byte[0];
        }
    }

    public static class Builder {

        private int topicId = -1;
        private int topicsSize = -1;

        public Builder setInitTopicId(int topicId){
            this.topicId = topicId;
            return this;
        }

        public Builder setTopicsSize(int topicsSize){
            this.topicsSize = topicsSize;
            return this;
        }

        public TopicRangeFrame build(){
            return new TopicRangeFrame(this);
        }

    }
}
