/*
 * Represents a system event as a short type code and a raw payload, with constants for the known
 * codes and a helper that compares the code.
 */
package cn.aldevia.sdk.core.model;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 系统事件
 */
public class XLinkCoreSysEvent implements Serializable {

    /**
     * 固件升级
     */
    public static final int EVENT_TYPE_UPGRADE = 0x01;

    /**
     * 固件升级完成
     */
    public static final int EVENT_TYPE_UPGRADE_COMPLETED = 0x02;

    /**
     * 请求时间
     */
    public static final int EVENT_TYPE_REQUEST_TIME = 0x03;

    /**
     * 回复时间
     */
    public static final int EVENT_TYPE_REPONSE_TIME = 0x04;

    /**
     * 下线通知
     */
    public static final int EVENT_TYPE_KICK_OFF = 0x05;

    /**
     * 事件类型
     */
    public short eventType;

    /**
     * 事件数据
     */
    public byte[] eventPayload;


    @Override
    public String toString() {
        return "XLinkCoreSysEvent{" +
                "eventType=" + eventType +
                ", eventPayload=" + Arrays.toString(eventPayload) +
                '}';
    }

    /**
     * The short is widened to int before the comparison, so a code of 5 matches
     * EVENT_TYPE_KICK_OFF. An int outside the short range can never match.
     */
    public boolean matchEventType(int eventType) {
        return this.eventType == eventType;
    }
}
