/*
 * Wraps a TaskListener so that its callbacks run on the thread of a given looper. Each callback
 * calls the wrapped listener directly when it is already on that looper's thread. Otherwise it
 * packs its arguments into a MsgObject and posts a message, which HandleAction unpacks and
 * delivers on the looper thread. The constructor wires and prepares the handler, and the wrapped
 * listener can be null or replaced later through setTaskListener. While no listener is set,
 * callbacks are dropped, both at call time and when a queued message is handled.
 */
package cn.aldevia.sdk.v5.listener;

import cn.aldevia.sdk.common.handler.XHandlerable;
import cn.aldevia.sdk.common.handler.XLinkHandlerHelper;
import cn.aldevia.sdk.common.handler.XLooperable;
import cn.aldevia.sdk.common.handler.XMessageable;
import cn.aldevia.sdk.common.handler.XMsgHandleAction;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListener;

import org.jetbrains.annotations.NotNull;

public class HandlerTaskListener<T> implements TaskListener<T> {
    /**
     * HandleAction's switch maps each of these ids back to the matching callback. The error id
     * sits between start and complete, so the ids do not follow the callback order.
     */
    private static final int MSG_ON_START = 100;
    private static final int MSG_ON_ERROR = 101;
    private static final int MSG_ON_COMPLETE = 102;
    private static final int MSG_ON_RETRY = 103;

    /**
     * Read at call time and again when a posted message is handled, so a listener cleared after
     * posting also drops that message.
     */
    private TaskListener<T> mTaskListener;
    private XHandlerable mHandler;

    public HandlerTaskListener(TaskListener<T> taskListener, XLooperable looperable) {
        // Order matters: get a handler for the looper, attach the action that unpacks messages,
        // then prepare the looper so that posted messages get delivered.
        mHandler = XLinkHandlerHelper.getInstance().getHandlerable(looperable);
        XMsgHandleAction action = new HandleAction<>(this);
        mHandler.setXHandleMsgAction(action);
        XLinkHandlerHelper.getInstance().prepareLooperable(mHandler, mHandler.getXLooper());
        mTaskListener = taskListener;
    }

    public HandlerTaskListener(XLooperable looperable) {
        // Leaves the wrapped listener null, so every callback is dropped until setTaskListener is
        // called; XLinkTaskListener uses this path and installs its own listener.
        this(null, looperable);
    }

    public TaskListener<T> getTaskListener() {
        return mTaskListener;
    }

    protected XHandlerable getHandler() {
        return mHandler;
    }

    public void setTaskListener(TaskListener<T> mTaskListener) {
        this.mTaskListener = mTaskListener;
    }

    /**
     * Holds the outer listener and reads its mTaskListener only when a message is handled, not
     * when the message was posted.
     */
    private static class HandleAction<T> implements XMsgHandleAction {
        private HandlerTaskListener<T> mHandlerListener;

        HandleAction(HandlerTaskListener<T> listener) {
            mHandlerListener = listener;
        }

        @Override
        public boolean handleMessage(@NotNull XHandlerable xHandlerable, @NotNull XMessageable msg) {
            // Returning true marks the message as consumed even when nothing is delivered.
            if (mHandlerListener == null || mHandlerListener.mTaskListener == null) {
                return true;
            }
            // Every message this class sends carries a MsgObject, so the cast matches what the
            // callbacks post; an id outside the four cases falls through without a call.
            MsgObject<T> obj = (MsgObject<T>) msg.getObj();
            switch (msg.getMsgId()) {
                case MSG_ON_START:
                    mHandlerListener.mTaskListener.onStart(obj.task);
                    break;
                case MSG_ON_COMPLETE:
                    mHandlerListener.mTaskListener.onComplete(obj.task, obj.result);
                    break;
                case MSG_ON_ERROR:
                    mHandlerListener.mTaskListener.onError(obj.task, obj.error);
                    break;
                case MSG_ON_RETRY:
                    mHandlerListener.mTaskListener.onRetry(obj.task, obj.result);
                    break;
            }
            return true;
        }
    }

    @Override
    public void onError(Task<T> task, Throwable throwable) {
        if (mTaskListener == null) {
            return;
        }
        // When the handler's looper is the current thread's looper, the call is synchronous and
        // finishes before onError returns; from any other thread it is queued and runs later, in
        // message order.
        if (mHandler.getXLooper().isSameXLooperable(XLinkHandlerHelper.getInstance().getCurrentThreadLooper())) {
            mTaskListener.onError(task, throwable);
        } else {
            // The throwable goes in the error slot and the result slot stays null.
            MsgObject<T> obj = new MsgObject<>(task, throwable, null);
            XMessageable messageable = XLinkHandlerHelper.getInstance().getMessageable(MSG_ON_ERROR, obj);
            mHandler.sendXMessage(messageable);
        }
    }

    @Override
    public void onStart(Task<T> task) {
        if (mTaskListener == null) {
            return;
        }
        if (mHandler.getXLooper().isSameXLooperable(XLinkHandlerHelper.getInstance().getCurrentThreadLooper())) {
            mTaskListener.onStart(task);
        } else {
            // Start carries only the task.
            MsgObject<T> obj = new MsgObject<>(task, null, null);
            XMessageable messageable = XLinkHandlerHelper.getInstance().getMessageable(MSG_ON_START, obj);
            mHandler.sendXMessage(messageable);
        }
    }

    @Override
    public void onRetry(Task<T> task, T t) {
        if (mTaskListener == null) {
            return;
        }
        if (mHandler.getXLooper().isSameXLooperable(XLinkHandlerHelper.getInstance().getCurrentThreadLooper())) {
            mTaskListener.onRetry(task, t);
        } else {
            // Retry and complete both carry their value in the result slot, and the message id
            // tells them apart.
            MsgObject<T> obj = new MsgObject<>(task, null, t);
            XMessageable messageable = XLinkHandlerHelper.getInstance().getMessageable(MSG_ON_RETRY, obj);
            mHandler.sendXMessage(messageable);
        }
    }

    @Override
    public void onComplete(Task<T> task, T t) {
        if (mTaskListener == null) {
            return;
        }
        if (mHandler.getXLooper().isSameXLooperable(XLinkHandlerHelper.getInstance().getCurrentThreadLooper())) {
            mTaskListener.onComplete(task, t);
        } else {
            // Same packing as onRetry; only MSG_ON_COMPLETE routes it to onComplete.
            MsgObject<T> obj = new MsgObject<>(task, null, t);
            XMessageable messageable = XLinkHandlerHelper.getInstance().getMessageable(MSG_ON_COMPLETE, obj);
            mHandler.sendXMessage(messageable);
        }
    }

    /**
     * Carries one callback's arguments across the handler; each message id sets only the fields
     * that its callback reads.
     */
    private static class MsgObject<T> {
        public Task<T> task;
        public Throwable error;
        public T result;

        MsgObject(Task<T> task, Throwable error, T result) {
            this.task = task;
            this.error = error;
            this.result = result;
        }
    }
}
