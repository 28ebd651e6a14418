/*
 * In-memory form of a kick-off message, with helpers to test its reason and the source bits of its
 * flag.
 */
package cn.aldevia.sdk.core.model;

public class KickOffPacket {

    public static final int REASON_SINGLE_LOGIN = 1;

    public static final int FLAG_ID_SOURCE_DEVICE = 0x80;
    public static final int FLAG_ID_SOURCE_APP = 0x40;

    public byte flag;
    public int id;
    public byte reason;

    public boolean matchReason(int reason) {
        return reason == this.reason;
    }

    public boolean matchSource(int flag) {
        // For example, a flag of 0xC0 matches both FLAG_ID_SOURCE_DEVICE and FLAG_ID_SOURCE_APP.
        return (this.flag & flag) != 0;
    }
}
