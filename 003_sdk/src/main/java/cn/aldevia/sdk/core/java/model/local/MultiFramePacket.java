/*
 * Holds a message with id, flags, option and count bytes, a payload, a mode, extra bytes and four
 * TLV frame slots; frame slots that are not filled stay null.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.TLVFramePacket;
import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class MultiFramePacket extends TLVHeaderPacket {
    // 2
    public short msgId;

    // 1
    public byte flags;

    // 1
    public byte option;

    // 1
    public byte count;

    public byte[] payload;

    public byte mode;

    public byte[] extra;

    public TLVFramePacket frameOne;
    public TLVFramePacket frameTwo;
    public TLVFramePacket frameThree;
    public TLVFramePacket frameFour;

}
