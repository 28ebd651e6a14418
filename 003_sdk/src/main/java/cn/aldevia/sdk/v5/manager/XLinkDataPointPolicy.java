package cn.aldevia.sdk.v5.manager;

/**
 * How data point updates are handed to the listeners.
 */
public enum XLinkDataPointPolicy {
    NOTIFY_ALL,
}
