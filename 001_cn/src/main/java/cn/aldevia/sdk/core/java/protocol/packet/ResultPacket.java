/*
 * Holds the result of a sent packet: the sequence it answers and a result code, where isSuccess
 * treats code 0 as success.
 */
package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.core.java.packet.Header;

/**
 * 数据包发送结果响应<br>
 */
public class ResultPacket extends Header {

    public short sequence;
    public byte resultCode;

    public boolean isSuccess() {
        return (0xFF & resultCode) == 0;
    }
}
