/*
 * Whether the local link to a device is up or down.
 */
package cn.aldevia.sdk.core.model;

public enum XLinkCoreLocalConnectionState {
    CONNECTED, DISCONNECTED
}
