/*
 * Holds a decoded time response (sequence, status, device id and 4 extra bytes), and isValid
 * accepts only status 1.
 */
package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.core.java.packet.Header;

/**
 * 时间戳数据包
 */
public class TimePacket extends Header {
    public short sequence;
    public byte status;
    public int deviceId;
    public byte[] extra;

    public boolean isValid() {
        return status == 1;
    }
}
