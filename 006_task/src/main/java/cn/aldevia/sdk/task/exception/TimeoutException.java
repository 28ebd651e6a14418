package cn.aldevia.sdk.task.exception;

import cn.aldevia.sdk.task.Task;

/**
 * 类描述:任务超时异常;
 * Exception thrown which will be thrown when a task times out
 */
public class TimeoutException extends Throwable {
    public Task<?> mTask;
    public TimeoutException(Task<?> task) {
        // Not java.util.concurrent.TimeoutException; the message is only the bracketed task id.
        super("[" + task.getId() + "]");
        this.mTask = task;
    }
}
