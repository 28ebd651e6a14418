package cn.aldevia.sdk.common.handler;

/**
 * A message loop: one thread that handles the messages of its handlers one at a time.
 */
public interface XLooperable {

    boolean isSameXLooperable(XLooperable looperable);

    /**
     * Ends the loop; messages still queued are dropped and later ones are ignored.
     */
    void quitXLooper();
}
