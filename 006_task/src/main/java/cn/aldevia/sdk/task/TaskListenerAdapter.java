package cn.aldevia.sdk.task;

/**
 * 使用 {@link TaskListener} 请根据自己的需求实现 {@link TaskListener} 中的方法，或者使用本类 {@link TaskListenerAdapter},此类里面的方法默认都是空实现
 * 针对所有的回调方法
 */
public class TaskListenerAdapter<T> implements TaskListener<T> {
    /**
     * 空实现
     * @param task Task请求
     * @param th 异常
     */
    @Override
    public void onError(Task<T> task, Throwable th) {
        //Task 接收到Error时通知执行回调 空实现
    }

    /**
     * Empty, like every callback here, so a subclass overrides only what it needs.
     */
    @Override
    public void onStart(Task<T> task) {
        //Task 开始通知执行回调 空实现
    }

    /**
     * Empty: a retry is ignored unless a subclass overrides this.
     */
    @Override
    public void onRetry(Task<T> task, T onResult) {
        //Task 重试通知执行回调 空实现
    }

    /**
     * 空实现
     * @param task  Task请求
     * @param result Task请求结果
     */
    @Override
    public void onComplete(Task<T> task, T result) {
        //Task 执行成功回调 空实现
    }


}
