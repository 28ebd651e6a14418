/*
 * Task variant that refuses to retry on any error XLinkErrorCodeHelper reports as fatal, and
 * leaves every other case to the parent Task's retry decision.
 */
package cn.aldevia.sdk.core.task;

import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.task.Task;

/**
 * For internal use only.
 * @hide
 */
abstract public class XLinkTask<T> extends Task<T> {

    public XLinkTask(Task.Builder builder) {
        super(builder);
    }

    @Override
    public boolean onRetry(Task.Result<T> result) {
        if (XLinkErrorCodeHelper.isFatalError(result.error)) {
            return false;
        }
        return super.onRetry(result);
    }
}
