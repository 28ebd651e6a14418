package cn.aldevia.sdk.core.java.mqtt;

/**
 * Mapped to MQTT levels 0, 1 and 2 by explicit qosMap tables, not by ordinal.
 */
public enum QosLevel {
    /**Fire and forget*/
    AT_MOST_ONCE,
    /**At least once*/
    AT_LEAST_ONCE,
    /**Exactly once*/
    EXACTLY_ONCE
}
