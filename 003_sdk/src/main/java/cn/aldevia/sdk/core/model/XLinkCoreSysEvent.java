/*
 * System event message with a short type code, compared against the EVENT_TYPE_* constants, and a
 * raw payload, both in public fields. It is Serializable, so it can be written with Java
 * serialization.
 */
package cn.aldevia.sdk.core.model;

import java.io.Serializable;
import java.util.Arrays;

/**
 *  系统消息
 */
public class XLinkCoreSysEvent implements Serializable {
    //升级消息
    public static final int EVENT_TYPE_UPGRADE = 1;
    //升级完成
    public static final int EVENT_TYPE_UPGRADE_COMPLETED = 2;
    //请求系统时间
    public static final int EVENT_TYPE_REQUEST_TIME = 3;
    //返回系统时间
    public static final int EVENT_TYPE_REPONSE_TIME = 4;

    public static final int EVENT_TYPE_KICK_OFF = 5;

    public short eventType;
    public byte[] eventPayload;

    @Override
    public String toString() {
        return "XLinkCoreSysEvent{" +
                "eventType=" + eventType +
                ", eventPayload=" + Arrays.toString(eventPayload) +
                '}';
    }

    //匹配类型
    public boolean matchEventType(int eventType) {
        // eventType is a short widened to int, so eventType 3 matches EVENT_TYPE_REQUEST_TIME; an
        // int argument outside the short range never matches.
        return (this.eventType == eventType);
    }
}
