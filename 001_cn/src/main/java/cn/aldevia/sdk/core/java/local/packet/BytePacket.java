/*
 * Message that carries one byte value after the shared header fields.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.Header;

public class BytePacket extends Header {
    public byte value;
}
