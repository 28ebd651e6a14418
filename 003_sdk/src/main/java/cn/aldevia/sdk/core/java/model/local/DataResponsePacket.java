/*
 * Holds a data response with message id, status and four data blocks; isStatusOk treats only
 * status 0 as success.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class DataResponsePacket extends TLVHeaderPacket {
    // 2
    public short msgId;

    // 1
    public byte status;

    public byte[] dataA;

    // 2 bytes
    public short lenA;

    public byte[] dataB;

    // 2 bytes
    public short lenB;

    public byte[] dataC;

    // 2 bytes
    public short lenC;

    public byte[] dataD;

    public boolean isStatusOk() {
        return status == 0;
    }
}
