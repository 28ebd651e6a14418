/*
 * Decoded response; code 0x00 means success, and only then does the parser fill token, dataLength
 * and data.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.Header;

public class ResponsePacket extends Header {
    public short requestId;

    public byte code;

    public byte[] token;
    public short dataLength;
    public byte[] data;

    public boolean isSuccess() {
        return code == 0x00;
    }
}
