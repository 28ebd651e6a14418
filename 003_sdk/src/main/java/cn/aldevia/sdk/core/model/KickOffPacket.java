/*
 * Decoded kick-off message: a flag byte whose bits name the sender kind, an int id and a reason
 * code, with match helpers.
 */
package cn.aldevia.sdk.core.model;

public class KickOffPacket {
    public static final int REASON_SINGLE_LOGIN = 1;

    public static final int FLAG_ID_SOURCE_DEVICE = 0x80;
    public static final int FLAG_ID_SOURCE_APP = 0x40;

    public byte flag;
    public int id;
    public byte reason;

    public boolean matchReason(int target) {
        return target == reason;
    }

    public boolean matchSource(int target) {
        return (flag & target) != 0;
    }
}
