/*
 * Models an event notification with the source type and id, a message type, a flags byte and a
 * payload. isFromType compares the source type with the FROM_TYPE constants. toString renders the
 * payload as hex.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class EventNotifyPacket extends TLVHeaderPacket {

    public static final int FROM_TYPE_0 = 0;
    public static final int FROM_TYPE_1 = 1;
    public static final int FROM_TYPE_2 = 2;
    public static final int FROM_TYPE_3 = 3;
    /**
     * Holds the same value as FROM_TYPE_1, so isFromType gives the same answer for either
     * constant.
     */
    public static final int FROM_TYPE_1_ALIAS = 1;

    public byte fromType;
    public int fromId;
    public short msgType;
    public byte notifyFlags;
    public byte[] payload;

    public EventNotifyPacket() {

    }

    public int getFromType() {
        return fromType;
    }

    public boolean isHighFlagSet() {
        // The 0xFF mask stops sign extension, so the shift leaves only 0 or 1. Unmasked, a
        // negative byte would shift to a large positive int and never equal 1.
        return (notifyFlags & 0xFF) >>> 7 == 1;
    }

    /**
     * The byte widens with sign extension, so a stored value above 127 is negative and never
     * equals a positive int constant.
     */
    public boolean isFromType(int fromType) {
        return this.fromType == fromType;
    }

    @Override
    public String toString() {
        return "EventNotifyPacket{" + "fromType=" + fromType + ", fromId=" + fromId + ", msgType=" + msgType + ", "
                + "notifyFlags=" + notifyFlags + ", payload=" + ByteUtil.bytesToHex(payload) + '}';
    }

}
