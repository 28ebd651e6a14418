package cn.aldevia.sdk.core.java.mqtt;

/**
 * Mapped to MQTT levels 0, 1 and 2 by explicit qosMap tables, not by ordinal.
 */
public enum MQTTQoS {
    /**Fire and forget*/
    AT_MOST_ONCE,
    /**At least once*/
    AT_LEAST_ONCE,
    /**Exactly once*/
    EXACTLY_ONCE;

    /**
     * The level of MQTT's number 0, 1 or 2; any other number gives AT_MOST_ONCE.
     */
    public static MQTTQoS fromIntValue(int value) {
        return value == 1 ? AT_LEAST_ONCE : value == 2 ? EXACTLY_ONCE : AT_MOST_ONCE;
    }
}
