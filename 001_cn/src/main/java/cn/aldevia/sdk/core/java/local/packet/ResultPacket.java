package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.Header;

/**
 * 指令执行结果
 * 失败：
 * | Sequence | Code |
 * 成功：
 * | Sequence | Code | Token | Reserved | Payload Length | Payload |
 */
public class ResultPacket extends Header {
    public short sequence;
    public byte code;
    public byte[] token;
    public byte reserved;
    public short payloadLength;
    public byte[] payload;

    /**
     * Code 0 is the only value that makes the success layout with token and payload follow.
     */
    public boolean isSuccess() {
        return code == 0;
    }
}
