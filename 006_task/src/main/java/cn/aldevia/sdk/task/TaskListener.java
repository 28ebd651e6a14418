/*
 * Callbacks a task makes to its listeners on error, start, retry and completion with a result.
 */
package cn.aldevia.sdk.task;

/**
 * Task请求执行情况监听器
 * @see Task#addTaskListener(TaskListener)
 * @see Task#removeTaskListener(TaskListener)
 */
public interface TaskListener<T> {

    void onError(Task<T> task, Throwable th);
    void onStart(Task<T> task);
    void onRetry(Task<T> task, T onResult);
    void onComplete(Task<T> task, T result);

}
