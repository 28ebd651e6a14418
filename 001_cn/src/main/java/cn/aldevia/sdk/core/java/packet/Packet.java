/*
 * A frame of one type byte, a two-byte length, then payload bytes.
 */
package cn.aldevia.sdk.core.java.packet;

public class Packet {
    public byte type;
    public short length;
    public byte[] payload;

    public int getTotalLength() {
        return 3 + length;
    }
}
