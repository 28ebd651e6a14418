/*
 * Whether the local session with a device is open or closed.
 */
package cn.aldevia.sdk.core.model;

public enum XLinkCoreLocalSessionState {
    SESSION_STATE_OPEN, SESSION_STATE_CLOSED
}
