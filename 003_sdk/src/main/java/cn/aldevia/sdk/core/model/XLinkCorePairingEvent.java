/*
 * Lists the two outcomes a device pairing can report: bound, or failed.
 */
package cn.aldevia.sdk.core.model;

public enum XLinkCorePairingEvent {
    PAIRING_EVENT_BOUND, PAIRING_EVENT_PAIRING_FAIL
}
