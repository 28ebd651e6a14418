package cn.aldevia.sdk.common.handler;

import org.jetbrains.annotations.NotNull;

/**
 * Handles the messages of a handler on its loop thread; returns whether it handled the message.
 */
public interface XMsgHandleAction {

    boolean handleMessage(@NotNull XHandlerable handler, @NotNull XMessageable msg);
}
