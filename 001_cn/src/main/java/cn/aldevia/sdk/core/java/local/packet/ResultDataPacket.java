/*
 * Holds a result body of sequence, code, a one-byte data length and the data.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.Header;

public class ResultDataPacket extends Header {
    public short sequence;
    public byte code;
    public byte dataLength;
    public byte[] data;

    public boolean isSuccess() {
        // Only code 0 counts as success.
        return (code == 0x00);
    }
}
