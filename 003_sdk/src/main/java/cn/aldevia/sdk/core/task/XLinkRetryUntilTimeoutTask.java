/*
 * Adds XLink error rules to the generic retry-until-timeout task: a fatal error stops retries at
 * once, and a task-canceled error is dropped unless the task really was canceled.
 */
package cn.aldevia.sdk.core.task;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.task.RetryUntilTimeoutTask;
import cn.aldevia.sdk.task.Task;

import org.jetbrains.annotations.NotNull;

/**
 * For internal use only.
 * @hide
 */
abstract public class XLinkRetryUntilTimeoutTask<T> extends RetryUntilTimeoutTask<T> {

    public XLinkRetryUntilTimeoutTask(RetryUntilTimeoutTask.Builder builder) {
        super(builder);
    }

    @Override
    public void setError(Throwable error, boolean force) {
        // The error is wrapped only to read its code; the parent still receives the original,
        // unwrapped throwable.
        XLinkCoreException xe = XLinkErrorCodeHelper.wrapXLinkCoreException(error);
        // 300102: task canceled
        if (xe.getErrorCode() == XLinkErrorCodes.TASK_CANCELED && !isCanceled()) {
            XLog.d(getTaskName(), "exception is TASK_CANCELED but task isn't canceled so ignores this cancel exception");
            return;
        }
        super.setError(error, force);
    }

    @Override
    public boolean onRetry(Task.Result<T> result) {
        // Fatal errors return false before the parent's retry policy runs, so no timeout budget is
        // spent retrying them.
        if (XLinkErrorCodeHelper.isFatalError(result.error)) {
            return false;
        }
        return super.onRetry(result);
    }

    @Override
    public void setResult(@NotNull T result) {
        super.setResult(result);
    }

    @Override
    public void setResult(@NotNull T result, boolean force) {
        super.setResult(result, force);
    }
}
