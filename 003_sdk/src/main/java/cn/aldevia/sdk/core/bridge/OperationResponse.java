/*
 * Carries a handler's result: an optional Task to run and an optional XLinkCoreException. Spent
 * instances are kept in a static free list, capped at 50 and guarded by POOL_LOCK, as in
 * OperationRequest.
 */
package cn.aldevia.sdk.core.bridge;

import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.task.Task;

/**
 * 基本操作的封装，用于进行操作响应事件的传递
 */
public class OperationResponse {
    private static final int MAX_POOL_SIZE = 50;
    private static final Object POOL_LOCK = new Object();
    private static OperationResponse poolHead;
    private static int poolSize = 0;

    public static OperationResponse obtain() {
        return obtain(null, null);
    }
    /**
     * A pooled instance is reused with its task and exception overwritten by the given values; a
     * new one is built only when the pool is empty.
     */
    public static OperationResponse obtain(Task task, XLinkCoreException exception) {
        synchronized (POOL_LOCK) {
            if (poolHead != null) {
                OperationResponse response = poolHead;
                poolHead = response.nextInPool;
                response.nextInPool = null;
                response.isRecycled = true;
                response.task = task;
                response.exception = exception;
                poolSize--;
                return response;
            }
        }
        return new OperationResponse(task, exception);
    }
    private OperationResponse(Task task, XLinkCoreException exception) {
        this.task = task;
        this.exception = exception;
    }
    /**
     * Returns at once if the flag is already set. Otherwise it clears both fields and pushes this
     * instance onto the list, unless 50 are already idle.
     */
    public void recycle() {
        if (isRecycled) return;
        isRecycled = true;
        task = null;
        exception = null;
        synchronized (POOL_LOCK) {
            if (poolSize < MAX_POOL_SIZE) {
                nextInPool = poolHead;
                poolHead = this;
                poolSize++;
            }
        }
    }

    //
    // 循环利用
    //

    private OperationResponse nextInPool;  //下一个对象
    private boolean isRecycled;

    /**
     * 进行处理处理后的Task
     */
    public Task task;

    /**
     * 可能存在的 Core XLinkCoreException
     */
    public XLinkCoreException exception;

    /**
     * 是否存在异常
     * @return 是否存在异常
     */
    public boolean hasException() {
        // An error response is recognised only by a non-null exception; the task field is not
        // consulted.
        return exception != null;
    }
}
