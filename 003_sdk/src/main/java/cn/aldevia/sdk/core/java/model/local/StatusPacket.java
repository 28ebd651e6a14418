/*
 * Holds a status reply with id, status, type, three length fields and a payload; only status 0
 * counts as OK.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class StatusPacket extends TLVHeaderPacket {

    public static final int MODE_DISABLED = 0;
    public static final int MODE_ENABLED = 1;

    // 2
    public short msgId;

    // 1
    public byte status;

    // 1
    public byte type;

    // 2 bytes
    public short lenA;

    // 2 bytes
    public short lenB;

    // 2 bytes
    public short lenC;

    public byte[] payload;

    public boolean isStatusOk() {
        return status == 0;
    }
}
