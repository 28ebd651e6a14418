package cn.aldevia.sdk.task.exception;

/**
 *
 * 类描述:中断任务异常,意味着抛出这个异常即停止任务执行;并将异常描述消息信息放出;
 * Exception which will be thrown when it calls the method 'stopExecute' for a task.
 *
 */
public class InterruptTaskException extends Throwable {
    /**
     * Extends Throwable, so catching Exception lets it pass through.
     */
    public InterruptTaskException(String msg) {
        super(msg);
    }
}
