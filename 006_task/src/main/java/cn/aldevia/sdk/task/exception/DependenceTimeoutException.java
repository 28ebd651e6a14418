package cn.aldevia.sdk.task.exception;

import cn.aldevia.sdk.task.Task;

/**
 * 类描述:处理任务依赖的到达超时异常;
 * Exception which will be thrown when a dependence waiting times out
 */

public class DependenceTimeoutException extends Throwable {
    public Task<?> mTask;

    public DependenceTimeoutException(Task<?> task) {
        // The message carries only the bracketed task id; a null task throws NullPointerException.
        super("[" + task.getId() + "]");
        this.mTask = task;
    }
}
