/*
 * Holds a single flags byte on top of what TLVHeaderPacket provides.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class FlagPacket extends TLVHeaderPacket {

    public byte flags;
}
