package cn.aldevia.sdk.v5.manager;

/**
 * Which link a device request takes: AUTO picks by the cloud round-trip time, the FIRST policies
 * fall back to the other link, the ONLY policies never do.
 */
public enum XLinkSendDataPolicy {
    AUTO,
    LOCAL_FIRST,
    CLOUD_FIRST,
    LOCAL_ONLY,
    CLOUD_ONLY,
}
