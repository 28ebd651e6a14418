/*
 * Read-only view of a queued message: its id, used to find or remove it, and its payload.
 */
package cn.aldevia.sdk.common.handler;

public interface XMessageable {

    int getMsgId();

    Object getObj();
}
