/*
 * Models a status reply with a message id and a status byte. STATUS_* names the values 0 to 2.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class StatusPacket extends TLVHeaderPacket {

    public static final int STATUS_0 = 0;
    public static final int STATUS_1 = 1;
    public static final int STATUS_2 = 2;

    public short msgId;

    public byte status;

    public StatusPacket() {
    }

    public boolean isStatusZero() {
        // The 0xff mask does not change the result for zero, so this is the same as status == 0.
        return (status & 0xff) == 0;
    }

}
