/*
 * Models a state packet with a state type, a payload length and a payload, and prints itself as a
 * JSON-like string.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class StatePacket extends TLVHeaderPacket {
    public short stateType;
    public short payloadLen;
    public byte[] payload;

    @Override
    public String toString() {
        // Builds the text by hand: the numbers appear unquoted, and the payload appears as a
        // quoted hex string from ByteUtil.bytesToHex.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"stateType\":").append(stateType)
                .append(",\"payloadLen\":").append(payloadLen)
                .append(",\"payload\":\"").append(ByteUtil.bytesToHex(payload)).append("\"");
        sb.append("}");
        return sb.toString();
    }
}
