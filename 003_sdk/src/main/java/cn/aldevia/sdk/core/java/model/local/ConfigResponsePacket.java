/*
 * Holds a configuration response: message id, status, and four data blocks with their length
 * fields. Nothing here fills in or checks the lengths.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class ConfigResponsePacket extends TLVHeaderPacket {
    // 2
    public short msgId;

    // 1
    public byte status;

    public byte[] dataA;

    // 1 bytes
    public byte lenA;

    // 2 bytes
    public short lenB;

    public byte[] dataB;

    // 2 bytes
    public short lenC;

    public byte[] dataC;

    // 2 bytes
    public short lenD;

    public byte[] dataD;

    /**
     * Only status 0 counts as OK; every other value, negatives included, is a failure.
     */
    public boolean isStatusOk() {
        return status == 0;
    }
}
