/*
 * Holds a result body of timestamp, messageId and status. isOk is true only when status is 0.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.Header;

/**
 * 执行结果
 * | timestamp(int) | messageId(short) | status(byte) |
 */

public class SimpleResultPacket extends Header{
    public int timestamp;
    public short messageId;
    public byte status;

    public boolean isOk() {
        return ((status & (0xff)) == 0);
    }
}
