/*
 * Results of opening and closing the cloud session, failures included.
 */
package cn.aldevia.sdk.core.model;

public enum XLinkCoreCloudSessionState {
    SESSION_STATE_OPEN, SESSION_STATE_OPEN_FAIL, SESSION_STATE_CLOSED, SESSION_STATE_CLOSE_FAIL
}
