package cn.aldevia.sdk.task.exception;

import cn.aldevia.sdk.task.Task;

/**
 *
 * 类描述:任务取消异常;
 * Exception which will be thrown when it calls the method 'cancel' for a task.
 *
 */
public class CancellationException extends Throwable {

    /**
     * Extends Throwable, so catch (Exception) blocks do not catch it.
     */
    public Task<?> mTask;

    public CancellationException(Task<?> task) {
        super("Task canceled:" + task.toString());
        this.mTask = task;
    }
}
