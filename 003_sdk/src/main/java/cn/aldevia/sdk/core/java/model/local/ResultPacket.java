/*
 * Holds a result with message id, status, type and payload; isStatusOk treats only status 0 as
 * success.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class ResultPacket extends TLVHeaderPacket {
    // 2
    public short msgId;

    // 1
    public byte status;

    // 1
    public byte type;

    public byte[] payload;

    public boolean isStatusOk() {
        return status == 0;
    }
}
