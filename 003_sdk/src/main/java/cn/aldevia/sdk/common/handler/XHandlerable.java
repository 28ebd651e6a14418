package cn.aldevia.sdk.common.handler;

/**
 * Sends messages to its loop, where its action handles them; a message that carries a runnable
 * runs that instead.
 */
public interface XHandlerable {

    XLooperable getXLooper();

    void setXHandleMsgAction(XMsgHandleAction action);

    void sendXMessage(XMessageable msg);

    void sendXMessageDelayed(XMessageable msg, long delayMillis);

    boolean hasXMessage(int msgId);

    void removeXMessages(int msgId);

    /**
     * Drops this handler's queued messages and its action, and ends its loop unless that is the
     * main loop.
     */
    void releaseXHandler();
}
