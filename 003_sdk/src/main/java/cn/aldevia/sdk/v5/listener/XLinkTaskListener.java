/*
 * Reduces task callbacks to onStart, onComplete(result) and onError(exception), delivered on a
 * chosen looper, or on the main one by default. It extends HandlerTaskListener and installs an
 * InnerTaskListener that points back at itself. The parent handles the thread switch, and the
 * inner listener drops the Task argument, wraps any Throwable as an XLinkCoreException, and
 * ignores retries.
 */
package cn.aldevia.sdk.v5.listener;

import cn.aldevia.sdk.common.handler.XLinkHandlerHelper;
import cn.aldevia.sdk.common.handler.XLooperable;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListener;

import org.jetbrains.annotations.NotNull;

public abstract class XLinkTaskListener<T> extends HandlerTaskListener<T> {
    private static final String TAG = "XLinkTaskListener";

    public XLinkTaskListener() {
        this(XLinkHandlerHelper.getInstance().getMainLooperable());
    }

    public XLinkTaskListener(XLooperable looperable) {
        super(looperable);
        // Set after super so the parent's callbacks, which drop everything while no listener is
        // set, start forwarding to the abstract methods.
        setTaskListener(new InnerTaskListener<>(this));
    }

    /**
     * 任务出错的回调
     *
     * @param exception 包含异常原因的异常对象
     */
    public abstract void onError(@NotNull XLinkCoreException exception);

    public abstract void onStart();

    public abstract void onComplete(T result);


    private static class InnerTaskListener<T> implements TaskListener<T> {
        private XLinkTaskListener<T> mRealListener;

        public InnerTaskListener(XLinkTaskListener<T> realListener) {
            this.mRealListener = realListener;
        }

        @Override
        public void onError(Task<T> task, Throwable throwable) {
            // Any throwable, whatever its type, reaches the abstract onError as an
            // XLinkCoreException.
            XLinkCoreException e = XLinkErrorCodeHelper.wrapXLinkCoreException(throwable);
            mRealListener.onError(e);
        }

        @Override
        public void onStart(Task<T> task) {
            mRealListener.onStart();
        }

        @Override
        public void onRetry(Task<T> task, T t) {
            //empty
        }

        @Override
        public void onComplete(Task<T> task, T t) {
            mRealListener.onComplete(t);
        }
    }
}
