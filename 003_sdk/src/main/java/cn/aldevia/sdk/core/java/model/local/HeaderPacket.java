package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

/**
 * The common body prefix of local packets: timestamp, msgId and flags after the TLV header.
 */
public class HeaderPacket extends TLVHeaderPacket {
    public int timestamp;
    public short msgId;
    public byte flags;
}
