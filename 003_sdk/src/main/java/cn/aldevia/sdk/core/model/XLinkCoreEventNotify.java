/*
 * Serializable record of one event notification: sender kind and id, flag bits, a message type
 * code and raw payload. The isFrom and isNeedResponse checks test bits of notifyFlags, not
 * fromType, so several of them can be true at once.
 */
package cn.aldevia.sdk.core.model;

import java.io.Serializable;
import java.util.Arrays;

public class XLinkCoreEventNotify implements Serializable {

    //Notify from type
    public static final int FROM_TYPE_FROM_SERVER = 1;
    public static final int FROM_TYPE_FROM_DEVICE = 2;
    public static final int FROM_TYPE_FROM_APP = 4;
    public static final int FLAG_NEED_RESPONSE = 8;

    public static final int MSG_TYPE_DATA_POINT_CHANGED = 1;
    public static final int MSG_TYPE_DATA_POINT_ALERT = 2;
    public static final int MSG_TYPE_DEVICE_SHARE = 3;
    public static final int MSG_TYPE_PUSH_MSG = 4;
    public static final int MSG_TYPE_DEVICE_PROP_CHANGE = 5;
    public static final int MSG_TYPE_SUBSCRIPTION_CHANGE = 6;
    public static final int MSG_TYPE_ONLINE_STATE_CHANGE = 7;
    public static final int MSG_TYPE_ONLINE_STATE_ALERT = 8;
    public static final int MSG_TYPE_HOME_MESSAGE_NOTIFY = 9;
    public static final int MSG_TYPE_HOME_INVITE = 10;
    public static final int MSG_TYPE_HOME_DEVICE_PERMISSION_CHANGED = 11;
    public static final int MSG_TYPE_HOME_MEMBER_CHANGED = 12;
    public static final int MSG_TYPE_HOME_DEVICE_CHANGED = 13;

    public static final short TYPE_STATE_DEVICE_ONLINE = 1;
    public static final short TYPE_STATE_DEVICE_OFFLINE = 2;
    /**
     * No method here reads fromType; the source checks use notifyFlags.
     */
    public byte fromType;
    public int fromId;
    public byte notifyFlags;
    public short messageType;
    public byte[] payload;

    public boolean isFromServer() {
        // For example, notifyFlags 9 (binary 1001) sets masks 1 and 8, so isFromServer and
        // isNeedResponse are true and isFromDevice and isFromApp are false.
        return (notifyFlags & FROM_TYPE_FROM_SERVER) > 0;
    }

    public boolean isFromDevice() {
        return (notifyFlags & FROM_TYPE_FROM_DEVICE) > 0;
    }

    public boolean isFromApp() {
        return (notifyFlags & FROM_TYPE_FROM_APP) > 0;
    }

    public boolean isNeedResponse() {
        return (notifyFlags & FLAG_NEED_RESPONSE) > 0;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the payload as signed decimal bytes, or null when it is absent.
        return "XLinkCoreEventNotify{" +
                "fromType=" + fromType +
                ", fromId=" + fromId +
                ", notifyFlags=" + notifyFlags +
                ", messageType=" + messageType +
                ", payload=" + Arrays.toString(payload) +
                '}';
    }
}
